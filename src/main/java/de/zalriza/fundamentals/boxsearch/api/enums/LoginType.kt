/*
 * Lists six ways a box may require login; BoxInfo writes these values to a Parcel as Serializable.
 */
package de.zalriza.fundamentals.boxsearch.api.enums

enum class LoginType {
  NONE,
  PASSWORD,
  USER_NAME_AND_PASSWORD,
  PUSH_BUTTON,
  UNKNOWN,
  MESSAGE
}
