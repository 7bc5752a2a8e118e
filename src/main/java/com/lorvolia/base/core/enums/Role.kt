/*
 * Call-party roles whose string form is lower-case, so USER prints as "user".
 */
package com.lorvolia.base.core.enums

/**
 * Roles a call party can have; toString gives the lower-case form the server uses.
 */
enum class Role {
    PARAMEDIC,
    USER;

    override fun toString(): String = name.lowercase()
}
