/*
 * Lists the screen plug-in's failures, each with a message and a status model built from its code
 * and constant name.
 */
package matrix.mobile.plugin.screen

import matrix.mobile.view.core.CallbackStatusModel

enum class ScreenPluginError(code: Int, val errorMsg: String) {
    WEB_VIEW_CONTAINER_NOT_SET(1001, "Web View Container Not Set"),
    SAVE_PHOTO_FAIL(1002, "Save Photo Fail"),
    FAIL_START_WEB_VIEW_CREATED(1003, "Fail Start Web View Created");

    val statusModel = CallbackStatusModel(code, name)
}
