/*
 * A stored Tba log row, keyed by a caller-supplied logId and carrying a JSONObject of parameters.
 */
package com.brivofen.my.wifi.tba.db

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.PrimaryKey
import org.json.JSONObject

@Keep
@Entity(tableName = "Tba")
data class TbaEntity
constructor(

    @PrimaryKey(false)
    var logId: String = "",
    var params: JSONObject = JSONObject()
)
