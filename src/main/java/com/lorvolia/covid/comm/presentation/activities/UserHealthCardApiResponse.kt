/*
 * Groups a mutable list of health cards into one response object.
 */
package com.lorvolia.covid.comm.presentation.activities

import java.util.ArrayList

class UserHealthCardApiResponse(
    var healthCards: ArrayList<UserHealthCard>
) {
}
