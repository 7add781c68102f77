package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import tv.seldevo.nativeplayer.model.AppSettings
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.SessionInfo

// Holds the captured arguments and hands them, with the composer, to settingsSectionLambda.
class SettingsSectionLambda(
    val scope: ColumnScope,
    val section: SettingsSection,
    val sessionInfo: SessionInfo,
    val settings: AppSettings,
    val onSettings: (AppSettings) -> Unit,
    val onFirstAction: () -> Unit,
    val onSecondAction: () -> Unit,
    val onThirdAction: () -> Unit,
    val firstText: String,
    val onFourthAction: () -> Unit,
    val onFifthAction: () -> Unit,
    val onSixthAction: () -> Unit,
    val firstMap: Map<*, *>,
    val secondMap: Map<*, *>,
    val items: List<*>,
    val onMoveCategory: (ContentType, String, Int) -> Unit,
    val onToggleCategoryHidden: (ContentType, String) -> Unit,
    val onSelect: Function1<*, *>,
    val secondText: String,
    val thirdText: String,
    val onSeventhAction: () -> Unit,
    val onEighthAction: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
) : (Composer, Int) -> Any? {
    /**
     * Keep this order in step with settingsSectionLambda. Many neighbours share a type (eight ()
     * -> Unit actions, three Strings, two maps), so a swap would compile yet route the wrong
     * handler. Captured change values pass through unchanged. Composer and flags differ on each
     * call, and the result is returned untouched.
     */
    override fun invoke(composer: Composer, flags: Int): Any? {
        return settingsSectionLambda(scope, section, sessionInfo, settings, onSettings, onFirstAction, onSecondAction, onThirdAction, firstText, onFourthAction, onFifthAction, onSixthAction, firstMap, secondMap, items, onMoveCategory, onToggleCategoryHidden, onSelect, secondText, thirdText, onSeventhAction, onEighthAction, changed, changed1, changed2, composer, flags)
    }
}
