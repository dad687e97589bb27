/*
 * Login screen state: request in progress, signed-in user, or error message.
 */
package com.dorletia.madaflix.ui

import com.dorletia.madaflix.data.MadaflixUser

data class LoginUiState(val loading: Boolean = false, val user: MadaflixUser? = null, val error: String? = null)
