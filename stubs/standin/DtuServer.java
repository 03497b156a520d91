// Stand-in for the test server's dtuResultUp2 (a server, not here): one check item for each
// value it needs, passed when the upload holds it non-empty; the result is true when all pass.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syrafen.coldchainpad.model.po.DtuResult;

import java.util.Map;

public class DtuServer {
    private static final String[] ITEMS = {"GPO_Compressor", "GPO_Fan", "GPO_Dry", "GPO_Beep", "msisdn", "MAC", "VERSION"};

    public static DtuResult dtuResultUp2(Map<String, String> upload) {
        boolean result = true;
        JsonArray checkList = new JsonArray();
        for (String name : ITEMS) {
            String value = upload.get(name);
            boolean passed = value != null && !value.isEmpty();
            result &= passed;
            JsonObject item = new JsonObject();
            item.addProperty("name", name);
            item.addProperty("checkResult", passed);
            checkList.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("result", result);
        answer.add("checkList", checkList);
        return new Gson().fromJson(answer.toString(), DtuResult.class);
    }
}
