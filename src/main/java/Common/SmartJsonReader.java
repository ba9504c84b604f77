/*
 * Turns a JSON document of SMART attribute descriptions into a map from attribute number to a list
 * of SmartAttributeInfo. The constructor wraps the stream in a JsonReader. GetSmartData reads the
 * single top-level object and checks keys "1" through "256". Close then releases the reader. A
 * JsonReader allows only one read, so GetSmartData can be called once per instance.
 */
package Common;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;

public class SmartJsonReader {
    private JsonReader __Reader;

    /**
     * Returns null both when the key is absent and when any entry fails to parse, so one malformed
     * entry drops the whole attribute number after the error is logged.
     */
    private List<SmartAttributeInfo> ReadSmartAttribute(JsonObject json, int attributeNumber) {
        try {
            JsonArray jsonSmartAttribute = json.getJsonArray(String.valueOf(attributeNumber));
            if(jsonSmartAttribute == null)
                return null;
            List<SmartAttributeInfo> attribueInfo = new ArrayList<>();
            for (int i = 0; i < jsonSmartAttribute.size(); i++) {
                JsonObject currentAttribute = jsonSmartAttribute.getJsonObject(i);
                JsonObject jsonDeviceInfo = currentAttribute.getJsonObject("DeviceInfo");

                DeviceInfo deviceInfo = ParseDeviceInfo(jsonDeviceInfo);
                String format = currentAttribute.getString("Format");
                String name = currentAttribute.getString("Name");
                String diskType = currentAttribute.getString("DiskType");
                attribueInfo.add(new SmartAttributeInfo(deviceInfo, format, name, diskType));
            }
            return attribueInfo;
        } catch(Exception e) {
            AtolaLogger.WriteError(e);
        }
        return null;
    }

    /**
     * Needs Family, Comment, Models and Firmware to be present; a missing field throws, and the
     * caller's catch turns that into a logged null.
     */
    private DeviceInfo ParseDeviceInfo(JsonObject deviceInfo) {
        String family = deviceInfo.getString("Family");
        String comment = deviceInfo.getString("Comment");
        JsonArray jsonModels = deviceInfo.getJsonArray("Models");
        JsonArray jsonFirmware = deviceInfo.getJsonArray("Firmware");
        List<String> models = new ArrayList<>();
        List<String> firmwares = new ArrayList<>();
        for(int i = 0; i< jsonModels.size(); ++i)
            models.add(jsonModels.getString(i));

        for(int i = 0; i< jsonFirmware.size(); ++i)
            firmwares.add(jsonFirmware.getString(i));

        return new DeviceInfo(family, models, firmwares, comment);
    }

    public SmartJsonReader(InputStream stream) {
        this.__Reader = Json.createReader(stream);
    }

    public HashMap<Integer, List<SmartAttributeInfo>> GetSmartData() {
        JsonObject jsonObject = __Reader.readObject();
        HashMap<Integer, List<SmartAttributeInfo>> smartAttributesData = new HashMap<>();

        // i runs from 0 to 255 and the key used is i + 1, so JSON key "5" is stored under map key
        // 5; numbers outside 1 to 256 are never read.
        for(int i = 0; i < 256; ++i) {
            List<SmartAttributeInfo> attributesInfo = ReadSmartAttribute(jsonObject, i + 1);
            if(attributesInfo!=null)
                smartAttributesData.put(i+1,attributesInfo);
        }
        return smartAttributesData;
    }

    public void Close() {
        this.__Reader.close();
    }
}
