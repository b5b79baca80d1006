@file:JvmName("AuthApiKt")

package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.data.model.FileBytes

import io.ktor.client.request.forms.FormBuilder
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders

fun FormBuilder.appendFile(key: String, file: FileBytes) {
    val bytes = file.bytes
    val headers = Headers.build {
        // The filename header makes the server receive this part as a file upload.
        append(HttpHeaders.ContentDisposition, "filename=\"${file.filename}\"")
        append(HttpHeaders.ContentType, file.mimeType)
    }
    append(key, bytes, headers)
}
