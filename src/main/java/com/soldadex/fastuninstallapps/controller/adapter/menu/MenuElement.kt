/*
 * Holds one menu row's icon resource id and its displayed name.
 */
package com.soldadex.fastuninstallapps.controller.adapter.menu

class MenuElement (var icon:Int, var name:String) {

}
