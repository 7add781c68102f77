package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.runtime.Composer
import tv.seldevo.nativeplayer.model.AppSettings
import tv.seldevo.nativeplayer.model.MediaEntry

// Holds the captured values of a composable lambda in LiveScreen and forwards them on invocation.
class LiveScreenLambda37(val firstList: List<Any?>,
    val firstText: String,
    val secondList: List<Any?>,
    val entry: MediaEntry,
    val map: Map<Any?, Any?>,
    val settings: AppSettings,
    val onFirstValue: (Any?) -> Unit,
    val onSecondValue: (Any?) -> Unit,
    val onFirstAction: () -> Unit,
    val onThirdValue: (Any?) -> Unit,
    val onFourthValue: (Any?) -> Unit,
    val onFifthValue: (Any?) -> Unit,
    val onSixthValue: (Any?) -> Unit,
    val onSecondAction: () -> Unit,
    val onThirdAction: () -> Unit,
    val onFourthAction: () -> Unit,
    val onSeventhValue: (Any?) -> Unit,
    val onFifthAction: () -> Unit,
    val onEighthValue: (Any?) -> Unit,
    val onNinthValue: (Any?) -> Unit,
    val onTenthValue: (Any?) -> Unit,
    val set: Set<Any?>,
    val secondText: String,
    val onEleventhValue: (Any?) -> Unit,
    val firstFlag: Boolean,
    val thirdText: String,
    val onTwelfthValue: (Any?) -> Unit,
    val thirdList: List<Any?>,
    val onThirteenthValue: (Any?) -> Unit,
    val secondFlag: Boolean,
    val firstCount: Int,
    val secondCount: Int,
    val thirdCount: Int,
    val fourthCount: Int) : Function2<Composer, Int, Unit> {
    /**
     * Most callbacks share the type (Any?) -> Unit or () -> Unit, and the lists, texts, flags and
     * counts repeat types too, so the compiler catches no reordering here. The order must match
     * liveScreenLambda37's parameters exactly, with p0 and p1 always last.
     */
    override fun invoke (p0: Composer, p1: Int) = liveScreenLambda37(firstList, firstText, secondList, entry, map, settings, onFirstValue, onSecondValue, onFirstAction, onThirdValue, onFourthValue, onFifthValue, onSixthValue, onSecondAction, onThirdAction, onFourthAction, onSeventhValue, onFifthAction, onEighthValue, onNinthValue, onTenthValue, set, secondText, onEleventhValue, firstFlag, thirdText, onTwelfthValue, thirdList, onThirteenthValue, secondFlag, firstCount, secondCount, thirdCount, fourthCount, p0, p1)
}
