/*
 * Runs Guestline requests on GlobalScope coroutines, so each public entry point returns at once.
 * The UI flows log in through getSessionID(), store the result in the shared RestBody.SESSION_ID,
 * then send their request with customHeaders. A response counts as success only when its result
 * code is "0". Any other code becomes an Exception carrying the server's description.
 */
package me.torvilix.epos.connect.guestline

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import me.torvilix.epos.connect.guestline.response.bookingsearch.Guest
import me.torvilix.epos.connect.guestline.response.bookingsearch.Reservation
import me.torvilix.epos.connect.guestlinekt.GLAPIHelper
import me.torvilix.epos.ui.UIManager

object GLManager {

	/**
	 * Built once, when the object is first used, and shared by every request; it marks bodies as
	 * XML and fixes the Host header.
	 */
	val customHeaders = addCustomHeaders()

	fun anal() {
		GlobalScope.launch {
			try {
				UIManager.showProgressTextInUI()
				// Logging in again refreshes the session ID on every call; a login failure ends in
				// the catch below.
				RestBody.SESSION_ID = getSessionID()
				val root = GLAPIHelper.apiService.anal(customHeaders, RestBody.analListBody)
				if (root.respbody.resp.result.code == "0") {
					val analCodes = root.respbody.resp.itemlist.AnalCodes
					UIManager.showItems("Product Codes", analCodes)
				} else throw Exception(root.respbody.resp.result.description)
			} catch (e: Exception) {
				// Any failure, including a non-"0" code, goes to alertUI with 10000; booking()
				// passes 12000.
				UIManager.alertUI(e.message, 10000)
			} finally {
				UIManager.hideProgressTextInUI()
			}
		}
	}

	fun pay() {
		// pay, zRead, postToRoomOrGuest and execPost run closure objects as the coroutine body.
		GlobalScope.launch(block = GLManagerPayClosure())
	}

	fun booking() {
		GlobalScope.launch {
			try {
				UIManager.showProgressTextInUI()
				RestBody.SESSION_ID = getSessionID()
				val root = GLAPIHelper.apiService.bookingSearch(customHeaders, RestBody.bookingBody)
				if (root.respbody.resp.result.code == "0") {
					val reservations = root.respbody.resp.itemlist.Reservations
					UIManager.showItems("Reservations", reservations)
				} else throw Exception(root.respbody.resp.result.description)
			} catch (e: Exception) {
				UIManager.alertUI(e.message, 12000)
			} finally {
				UIManager.hideProgressTextInUI()
			}
		}
	}

	fun zRead() {
		GlobalScope.launch(block = GLManagerZReadClosure())
	}

	fun postToRoomOrGuest(roomOrGuest: String?, value: String?) {
		GlobalScope.launch(block = GLManagerPostToRoomOrGuestClosure(value, roomOrGuest))
	}

	@Throws(Exception::class)
	fun execPost(reservation : Reservation, guest: Guest) {
		GlobalScope.launch(block = GLManagerExecPostClosure(reservation, guest))
	}

	private fun addCustomHeaders(): Map<String, String> {
		val headers = HashMap<String, String>()
		headers["Content-Type"] = "text/xml"
		headers["Host"] = "pmsws.eu.guestline.net"
		return headers
	}

	suspend fun getSessionID(): String {
		val root = GLAPIHelper.apiService.login(customHeaders, RestBody.loginBodyString)
		if (root.respbody.resp.result.code == "0") {
			return root.respbody.resp.sessionID
		} else throw Exception(root.respbody.resp.result.description)
	}

	suspend fun getAnalCode(): List<String> {
		val codes = ArrayList<String>()
		// Unlike anal(), this does not call getSessionID() first.
		val root = GLAPIHelper.apiService.anal(customHeaders, RestBody.analListBody)
		if (root.respbody.resp.result.code == "0") {
			root.respbody.resp.itemlist.AnalCodes.forEach {
				codes.add(it.AnalCode)
			}
		} else throw Exception(root.respbody.resp.result.description)
		// Codes keep response order; an empty AnalCodes list gives an empty result.
		return codes
	}

	suspend fun getPayCode(): List<String> {
		val codes = ArrayList<String>()
		val root = GLAPIHelper.apiService.payment(customHeaders, RestBody.payListBody)
		if (root.respbody.resp.result.code == "0") {
			root.respbody.resp.itemlist.PayCodes.forEach {
				codes.add(it.PayCode)
			}
		} else throw Exception(root.respbody.resp.result.description)
		return codes
	}
}
