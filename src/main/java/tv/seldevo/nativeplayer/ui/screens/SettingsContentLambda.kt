package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.runtime.Composer
import tv.seldevo.nativeplayer.data.SupportReportContext
import tv.seldevo.nativeplayer.model.AppSettings
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.SessionInfo

// Holds the captured arguments and hands them, with the composer, to settingsContentLambda.
class SettingsContentLambda(
    val sessionInfo: SessionInfo,
    val settings: AppSettings,
    val onSettings: (AppSettings) -> Unit,
    val onFirstAction: () -> Unit,
    val onSecondAction: () -> Unit,
    val onThirdAction: () -> Unit,
    val firstText: String,
    val onFourthAction: () -> Unit,
    val supportReportContext: SupportReportContext,
    val firstMap: Map<*, *>,
    val secondMap: Map<*, *>,
    val items: List<*>,
    val onMoveCategory: (ContentType, String, Int) -> Unit,
    val onToggleCategoryHidden: (ContentType, String) -> Unit,
    val onSelect: Function1<*, *>,
    val secondText: String,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
) : (Composer, Int) -> Any? {
    /**
     * Arguments are positional, so this order must match settingsContentLambda exactly. Swapping
     * two same-typed neighbours, such as two actions or the two maps, still compiles but wires the
     * wrong value. The captured change values are forwarded as stored, and composer and flags come
     * from each call.
     */
    override fun invoke(composer: Composer, flags: Int): Any? {
        return settingsContentLambda(sessionInfo, settings, onSettings, onFirstAction, onSecondAction, onThirdAction, firstText, onFourthAction, supportReportContext, firstMap, secondMap, items, onMoveCategory, onToggleCategoryHidden, onSelect, secondText, changed, changed1, changed2, composer, flags)
    }
}
