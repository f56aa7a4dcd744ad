package es.talrolin.pos.platform.plugins.Pinpad.Adyen;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Splits an URL-encoded query string into decoded keys and values, keeping their original order.
 */
public class QueryString {
    public static Map<String, String> parse(String query) throws UnsupportedEncodingException
	{
	   Map<String, String> map = new LinkedHashMap<>();

        // parsing data
        String[] params = query.split("&");
        int delim;
        for(String param : params)
        {
            // A parameter with no '=' (or an empty text) is skipped; a repeated key keeps its last
            // value.
            delim = param.indexOf("=");
            if (delim < 0)
                continue;
            map.put(
                URLDecoder.decode(param.substring(0,delim), "UTF-8"), 
                URLDecoder.decode(param.substring(delim+1), "UTF-8"));
        }

		return map;
	}
}
