/*
 * Serializable catalog models for services, vehicles, messages, releases and geocoder hits;
 * isServiceActif checks whether a vehicle lists a service's id.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Service(val id: String, val nom: String, val categorie: String? = null)

/** [services] holds the ids of the services this vehicle serves. */
@Serializable
data class Vehicule(val id: String, val nom: String, val services: List<String> = emptyList())

/**
 * The match is by id only: a vehicle with services [s1, s2] is active for s2 but not for s3, and
 * an empty list matches nothing.
 */
fun isServiceActif(vehicule: Vehicule, service: Service): Boolean = service.id in vehicule.services

@Serializable
data class Message(val id: String, val titre: String, val contenu: String)

@Serializable
data class AppRelease(val versionCode: Int, val minSupportedVersionCode: Int, val mandatory: Boolean)

/** One item of the geocoder's answer; coordinates come as text. */
@Serializable
data class GeocodeResult(val lat: String, val lon: String, val display_name: String)
