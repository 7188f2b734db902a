/*
 * Names five kinds of web page: tours, discover, own profile, foreign profile and account.
 */
package app.soldaria.ui

enum class WebPage { TOURS, DISCOVER, OWN_PROFILE, FOREIGN_PROFILE, ACCOUNT }
