/*
 * Turns a FormBuilder receiver lambda into a plain (FormBuilder) -> Unit function object.
 */
package com.jalrovik.icab.shared.data.api

import io.ktor.client.request.forms.FormBuilder

class MultipartFormBlock(private val buildForm: FormBuilder.() -> Unit) :
    (FormBuilder) -> Unit {
    override fun invoke(formData: FormBuilder) {
        buildForm(formData)
    }
}
