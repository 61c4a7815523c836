/*
 * Searches bookings by guest name or room number, then lets the user pick one guest to post the
 * order to. Matching reservations are copied into a list, and an empty list shows a not-found
 * alert and stops. Otherwise each reservation fills its Guests, and all guests are merged into one
 * selection list. The chosen guest and its reservation go to GLManager.execPost.
 */
package me.torvilix.epos.connect.guestline

import kotlinx.coroutines.CoroutineScope
import me.torvilix.epos.connect.guestline.response.bookingsearch.Guest
import me.torvilix.epos.connect.guestline.response.bookingsearch.Reservation
import me.torvilix.epos.connect.guestlinekt.GLAPIHelper
import me.torvilix.epos.ui.UIManager

internal class GLManagerPostToRoomOrGuestClosure(
    private val guestName: String?,
    private val roomNo: String?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            UIManager.showProgressTextInUI()
            RestBody.SESSION_ID = GLManager.getSessionID()
            // search by room number when no guest name is given
            val body = if(guestName == null) RestBody.getBookingBody4Room(roomNo!!)
                       else RestBody.getBookingBody4Guest(guestName)
            // If guestName is null and roomNo is also null, the `!!` in the body above throws, and
            // the catch shows that error as an alert.
            val guestlineRes = GLAPIHelper.apiService.bookingSearch(GLManager.customHeaders, body)
            if (!guestlineRes.respbody.resp.result.code.equals("0")) {
                throw Exception(guestlineRes.respbody.resp.result.description)
            }
            val rs = ArrayList<Reservation> ()
            rs.addAll(guestlineRes.respbody.resp.itemlist.Reservations)
            // If both names are given, both alerts can show. The return still runs finally, so the
            // progress text is hidden.
            if (rs.size == 0) {
                if(roomNo != null) {
                    UIManager.alertUI("Room $roomNo Not Found!", 5000)
                }
                if (guestName != null) {
                    UIManager.alertUI("Guest $guestName Not Found!", 5000)
                }
                return
            }
            val guests = ArrayList<Guest> ()
            for (r in rs) {
                // setGuests must run before Guests is read. Each guest's r is later used as its
                // reservation.
                r.setGuests()
                guests.addAll(r.Guests)
            }
            UIManager.showItems("Please Select Guest", guests) { dialog, itemView, which, text ->
                val guest = guests.get(which)
                dialog.dismiss()
                GLManager.execPost(guest.r, guest)
            }
        } catch (anyE : Exception) {
            UIManager.alertUI(anyE.message, 12000)
        } finally {
            UIManager.hideProgressTextInUI()
        }
    }
}
