/*
 * Checks usernames and emails as String extensions, with object-level wrappers that forward to
 * them.
 */
package com.valnolio.inthegametv.utils

import android.util.Patterns

object ValidationUtils {

  // Callers also write ValidationUtils.x(receiver, ...): these forward to the extensions below (JVM names kept apart).
  @JvmName("isValidUsernameOf") fun isValidUsername(username: String) = username.isValidUsername()
  @JvmName("isValidEmailOf") fun isValidEmail(email: String) = email.isValidEmail()
  internal val ALLOWED_USERNAME_CHARS = listOf("'", "-", "_", ".")
  private val USERNAME_LENGTH = 3..30
  private val USERNAME_PREDICATE = { it: Char ->
    it.isLetterOrDigit() || ALLOWED_USERNAME_CHARS.contains(it.toString())
  }
  private const val MAX_EMAIL_LENGTH = 50

  /**
   * Length must be 3 to 30 inclusive and every character a letter, digit or one of
   * ALLOWED_USERNAME_CHARS; e.g. "ab" fails on length and "a.b-c" passes.
   */
  fun String.isValidUsername(): Boolean = length in USERNAME_LENGTH && all(USERNAME_PREDICATE)

  /**
   * Empty input passes; otherwise the string must be at most 50 characters and fully match the
   * Android email pattern.
   */
  fun String.isValidEmail(): Boolean =
      isEmpty() ||
          (length <= MAX_EMAIL_LENGTH && Patterns.EMAIL_ADDRESS.matcher(this).matches())
}
