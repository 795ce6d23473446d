/*
 * Handles a pick in the language menu: it always brings the caption window back. When the picked
 * item has a code, it makes that code the current language, refreshes the label and saves it.
 */
package app.overlay

import live.caption.speech.LanguageBean

/**
 * 语言列表点击回调,选择了一个列表项，显示字幕窗口，更改语言显示
 * Choose an item from list, display subtitle window, show current language
 */
internal class FloatViewLanguageListener constructor(
    val floatView: FloatCaptionView
) : ResultListener {
    override fun onResult(languageBean: LanguageBean?) {
        floatView.showFloatingView()
        val languageCode = languageBean?.code
        // A null item or code still closes the menu but keeps the old language.
        if (languageBean == null || languageCode == null) return
        floatView.currentLanguage = languageCode
        floatView.updateLanguageLabel()
        floatView.languageRepository.saveCurrentLanguage(null, languageCode)
    }
}
