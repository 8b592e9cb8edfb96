package net.velberio.plugins.databucket.helpers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public final class SostaDateHelper implements JsonSerializer<DateTime>, JsonDeserializer<DateTime>
    {
    /**
     * Converte una data in formato ISO 8601 in un oggetto della classe DateTime.
     *
     * @param dateString la data in formato stringa
     */
    public static DateTime parseISO8601(String dateString)
        {
        return DateTime.parse( dateString );
        }

    /**
     * Reads the epoch milliseconds between "(" and the offset's sign, or ")" when there is no
     * offset, so "/Date(1500000000000+0200)/", "/Date(1500000000000-0500)/" and
     * "/Date(1500000000000)/" all yield 1500000000000. The offset is dropped and the result uses
     * the default zone.
     */
    public static DateTime parseMVCJSONDate(String dateString)
        {
        int startPosition = dateString.indexOf( "(" );
        int endPosition = dateString.indexOf( "+" );
        // A "-" right after "(" is the sign of a date before 1970, not an offset.
        if (endPosition < 0)
            endPosition = dateString.indexOf( "-", startPosition + 2 );
        if (endPosition < 0)
            endPosition = dateString.indexOf( ")" );
        dateString = dateString.substring( startPosition + 1, endPosition );
        long milliseconds = Long.parseLong( dateString );
        DateTime date = new DateTime( milliseconds );
        return date;
        }

    /**
     * Prints with milliseconds and converts the instant to the given zone first, so the text
     * carries that zone's offset.
     */
    public static String toISO8601(DateTime dateTime, DateTimeZone zone)
        {
        DateTimeFormatter formatter = ISODateTimeFormat.dateTime().withZone( zone );
        return formatter.print( dateTime );
        }

    /**
     * Omits milliseconds and keeps the zone already held by the DateTime.
     */
    public static String toISO8601(DateTime dateTime)
        {
        return ISODateTimeFormat.dateTimeNoMillis().print( dateTime );
        }

    /**
     * Expects the MVC "/Date(...)" form only; an ISO string reaching Gson here fails in
     * Long.parseLong.
     */
    @Override
    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        {
        String jsonString = json.getAsJsonPrimitive().getAsString();
        DateTime date = parseMVCJSONDate( jsonString );
        return date;
        }

    @Override
    public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context)
        {
        // Writes DateTime.toString(), an ISO string, which deserialize does not read back, so
        // serialized output does not round-trip through this adapter.
        JsonPrimitive dateAsJson = new JsonPrimitive( src.toString() );
        return dateAsJson;
        }
    }
