/*
 * QrAdapter calls this with the Qr of the tapped row.
 */
package com.gartaza.radio.adapters

import com.app.yoursingleradio.models.Qr

interface OnItemClickListener {
    fun onItemClick(item: Qr)
}
