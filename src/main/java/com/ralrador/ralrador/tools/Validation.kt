/*
 * Accepts text with no surrounding spaces, over two characters, containing "@" not at either end;
 * "a@b" passes.
 */
package com.ralrador.ralrador.tools

object Validation {

            fun isValidEmail(email: String): Boolean = when {
    email.isBlank() -> false
    email.trim() != email -> false
    email.length <= 2 -> false
    email.startsWith("@") -> false
    email.endsWith("@") -> false
    email.contains(("@")) -> true
    else -> false
}
}
