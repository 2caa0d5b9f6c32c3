/*
 * Room converters that turn a JSONObject into its text and back. Reading back text that is not a
 * JSON object throws JSONException.
 */
package tbadata

import androidx.room.TypeConverter
import org.json.JSONObject

/** Stores a payload as its JSON text. */
class TbaConverters {
    @TypeConverter
    fun objectTon(json: JSONObject): String = json.toString()

    @TypeConverter
    fun tToObject(text: String): JSONObject = JSONObject(text)
}
