// Stand-in for the iCab backend: the account routes that the client and staff sides share
// (logout, password change and reset, device pairing).
package com.jalrovik.icab.stubs

import com.jalrovik.icab.shared.data.model.ApprovePairingRequest
import com.jalrovik.icab.shared.data.model.ChangePasswordRequest
import com.jalrovik.icab.shared.data.model.GenericSuccess
import com.jalrovik.icab.shared.data.model.LogoutResponse
import com.jalrovik.icab.shared.data.model.OtpSendResponse
import com.jalrovik.icab.shared.data.model.PairingActionResponse
import com.jalrovik.icab.shared.data.model.PendingPairingResponse
import com.jalrovik.icab.shared.data.model.PollPairingResponse
import com.jalrovik.icab.shared.data.model.ResetPasswordRequest
import com.jalrovik.icab.shared.data.model.StartPairingResponse
import com.jalrovik.icab.shared.data.model.TelephoneRequest
import io.ktor.http.HttpMethod
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext

/** The signed-in account of this call, on the client or staff side. */
fun RoutingContext.signedIn(store: StubStore, staff: Boolean): Account = store.account(bearer(call), staff)

fun RoutingContext.pathId(): String = call.parameters["id"]!!

fun accountRoutes(route: Route, store: StubStore, staff: Boolean) = with(route) {
    api(HttpMethod.Post, "/auth/logout") {
        signedIn(store, staff)
        store.sessions.remove(bearer(call))
        LogoutResponse("Déconnecté.")
    }
    api(HttpMethod.Post, "/me/password") {
        val account = signedIn(store, staff)
        val body = call.receive<ChangePasswordRequest>()
        if (body.ancienPassword != account.password) invalid("Ancien mot de passe incorrect.")
        if (body.nouveauPassword.length < 6) invalid("Le mot de passe doit compter au moins 6 caractères.")
        account.password = body.nouveauPassword
        GenericSuccess("Mot de passe modifié.")
    }
    api(HttpMethod.Post, "/auth/password/forgot") {
        val telephone = call.receive<TelephoneRequest>().telephone
        store.findByTelephone(telephone, staff) ?: notFound("Aucun compte pour ce numéro.")
        store.sendOtp(telephone)
        OtpSendResponse("Code envoyé.")
    }
    api(HttpMethod.Post, "/auth/password/reset") {
        val body = call.receive<ResetPasswordRequest>()
        val account = store.findByTelephone(body.telephone, staff) ?: notFound("Aucun compte pour ce numéro.")
        if (body.password.length < 6) invalid("Le mot de passe doit compter au moins 6 caractères.")
        store.checkOtp(body.telephone, body.otpCode)
        account.password = body.password
        GenericSuccess("Mot de passe réinitialisé.")
    }

    // ── Pairing: the new device starts with a login; the signed-in device approves. ──
    api(HttpMethod.Get, "/auth/pairing/pending") {
        val account = signedIn(store, staff)
        val pairing = store.pairings.values.firstOrNull { it.accountId == account.id && it.status == "PENDING" }
            ?: return@api PendingPairingResponse()
        val numbers = mutableSetOf(pairing.number)
        while (numbers.size < 3) numbers += store.randomInt(10, 100)
        PendingPairingResponse(pairing.id, numbers.shuffled())
    }
    api(HttpMethod.Post, "/auth/pairing/{id}/approve") {
        val pairing = ownPendingPairing(store, staff)
        val body = call.receive<ApprovePairingRequest>()
        if (body.selectedNumber != pairing.number && (body.qrToken == null || body.qrToken != pairing.qrToken)) {
            invalid("Le numéro choisi ne correspond pas.")
        }
        pairing.status = "APPROVED"
        PairingActionResponse(pairing.status)
    }
    api(HttpMethod.Post, "/auth/pairing/{id}/reject") {
        val pairing = ownPendingPairing(store, staff)
        pairing.status = "REJECTED"
        PairingActionResponse(pairing.status)
    }
    api(HttpMethod.Get, "/auth/pairing/{id}") {
        PollPairingResponse((store.pairings[pathId()] ?: notFound("Appairage introuvable.")).status)
    }
}

/** A new pairing for the account with [login], or NOT_FOUND. */
fun startPairing(store: StubStore, login: String, staff: Boolean): StartPairingResponse {
    val account = store.findByLogin(login, staff) ?: notFound("Compte introuvable.")
    val pairing = Pairing(store.newId(), account.id, store.randomInt(10, 100), store.newId(), "PENDING")
    store.pairings[pairing.id] = pairing
    return StartPairingResponse(pairing.id, pairing.number, pairing.qrToken)
}

/** The approved pairing of the path, now used up, and a new session for its account. */
fun RoutingContext.exchangePairing(store: StubStore): Pair<String, Account> {
    val pairing = store.pairings[pathId()] ?: notFound("Appairage introuvable.")
    if (pairing.status != "APPROVED") notAuthorized("Appairage non approuvé.")
    pairing.status = "EXCHANGED"
    val account = store.accounts.getValue(pairing.accountId)
    return store.openSession(account) to account
}

private fun RoutingContext.ownPendingPairing(store: StubStore, staff: Boolean): Pairing {
    val account = signedIn(store, staff)
    val pairing = store.pairings[pathId()]?.takeIf { it.accountId == account.id } ?: notFound("Appairage introuvable.")
    if (pairing.status != "PENDING") invalid("Appairage déjà traité.")
    return pairing
}
