/*
 * Maps a product code string to a ProductModel built from a fixed JSON description held as a Java
 * string literal. getProduct picks one private builder by exact string match. Each builder creates
 * its own Gson, parses its literal into a new ProductModel and returns it, or prints the stack
 * trace and returns null if parsing throws. The class keeps no static fields, so calls do not
 * depend on one another and need no particular order. Each description has a code, a name, a type
 * tag, the shake, slide and climax settings (and usually music) as JSON strings, and a modes list;
 * some also add a logo and a vibrations list.
 */
package com.melnotra.melnotra_zh.manager;

import com.google.gson.Gson;
import com.melnotra.melnotra_zh.model.ProductModel;

/**
 * The catalogue lives in code, so a new product needs a private builder plus a case for it in
 * getProduct. In every entry here, the JSON code value equals the case label that selects it.
 */
public class ProductManager {
    /**
     * Returns the model for code, or null when no case matches or the chosen builder failed to
     * parse. Matching is exact and case-sensitive, so a value with stray spaces such as "1001 "
     * falls to default. A null code throws NullPointerException, because a switch on a String
     * dereferences it before comparing.
     */
    public static ProductModel getProduct(String code){
        switch (code){
            // Codes 1001 to 1005 go to builders named by their last two digits; every other code
            // goes to a builder named by its full code.
            case "1001":
                return getProduct01();
            case "1002":
                return getProduct02();
            case "1003":
                return getProduct03();
            case "1004":
                return getProduct04();
            case "1005":
                return getProduct05();
            case "1101":
                return getProduct1101();
            case "2001":
                return getProduct2001();
            case "2201":
                return getProduct2201();
            case "3001":
                return getProduct3001();
            case "2101":
                return getProduct2101();
            case "3101":
                return getProduct3101();
            case "4001":
                return getProduct4001();
            case "2204":
                return getProduct2204();
            // Unknown codes give null, the same result a failed parse gives, so a caller cannot
            // tell the two cases apart from the return value alone.
            default:
                return null;
        }
    }
    /**
     * Builds product 4001: type CC_SM, eight modes and no vibrations list, with each mode's icon
     * given under the key mIcon as a number.
     */
    private static ProductModel getProduct4001(){
        ProductModel productModel = null;
        // A fresh Gson per call means no parser state outlives the call; every builder below
        // repeats this same create, parse, catch, return pattern.
        Gson mGson = new Gson();
        try {
            // Every mode here has an empty mCommands string, so each entry's data is its mCommand
            // value and its icon number.
            productModel = mGson.fromJson("{\"code\":\"4001\",\"name\":\"Auxfun\",\"shake\":\"100\",\"slide\":\"100\",\"climax\":\"0\",\"music\":\"0\",\"type\":\"CC_SM\",\"modes\":[{\"mCommand\":\"CC040105\",\"mCommands\":\"\",\"mIcon\":2131558819},{\"mCommand\":\"CC040206\",\"mCommands\":\"\",\"mIcon\":2131558820},{\"mCommand\":\"CC040307\",\"mCommands\":\"\",\"mIcon\":2131558821},{\"mCommand\":\"CC040408\",\"mCommands\":\"\",\"mIcon\":2131558822},{\"mCommand\":\"CC040509\",\"mCommands\":\"\",\"mIcon\":2131558823},{\"mCommand\":\"CC04060A\",\"mCommands\":\"\",\"mIcon\":2131558824},{\"mCommand\":\"CC04070B\",\"mCommands\":\"\",\"mIcon\":2131558825},{\"mCommand\":\"CC04080C\",\"mCommands\":\"\",\"mIcon\":2131558826}]}", ProductModel.class);
        } catch (Exception e) {
            // Parse failures are reported only through the printed stack trace; productModel stays
            // null and that null is what gets returned.
            e.printStackTrace();
        }
        return productModel;
    }
    /**
     * Builds product 2101: type CC_SMV with ten modes and ten vibrations; mode commands begin with
     * CC04 and vibration commands with CC06.
     */
    private static ProductModel getProduct2101(){
        ProductModel productModel = null;
        Gson mGson = new Gson();
        try {
            // Each \\/ pair in the logo value reaches Gson as the JSON escape \/, which decodes to
            // a single slash, so the parsed logo holds ordinary slashes.
            productModel = mGson.fromJson("{\"code\":\"2101\",\"name\":\"Eropair Cup\",\"shake\":\"100\",\"slide\":\"100\",\"climax\":\"0\",\"music\":\"0\",\"logo\":\"https:\\/\\/files.vendor.example\\/product\\/A.jpg\",\"type\":\"CC_SMV\",\"modes\":[{\"mCommand\":\"CC040105\",\"mCommands\":\"\",\"mIcon\":2131558819},{\"mCommand\":\"CC040206\",\"mCommands\":\"\",\"mIcon\":2131558820},{\"mCommand\":\"CC040307\",\"mCommands\":\"\",\"mIcon\":2131558821},{\"mCommand\":\"CC040408\",\"mCommands\":\"\",\"mIcon\":2131558822},{\"mCommand\":\"CC040509\",\"mCommands\":\"\",\"mIcon\":2131558823},{\"mCommand\":\"CC04060A\",\"mCommands\":\"\",\"mIcon\":2131558824},{\"mCommand\":\"CC04070B\",\"mCommands\":\"\",\"mIcon\":2131558825},{\"mCommand\":\"CC04080C\",\"mCommands\":\"\",\"mIcon\":2131558826},{\"mCommand\":\"CC04090D\",\"mCommands\":\"\",\"mIcon\":2131558827},{\"mCommand\":\"CC040A0E\",\"mCommands\":\"\",\"mIcon\":2131558828}],\"vibrations\":[{\"mCommand\":\"CC060107\",\"mCommands\":\"\",\"mIcon\":2131558887},{\"mCommand\":\"CC060208\",\"mCommands\":\"\",\"mIcon\":2131558888},{\"mCommand\":\"CC060309\",\"mCommands\":\"\",\"mIcon\":2131558889},{\"mCommand\":\"CC06040A\",\"mCommands\":\"\",\"mIcon\":2131558890},{\"mCommand\":\"CC06050B\",\"mCommands\":\"\",\"mIcon\":2131558891},{\"mCommand\":\"CC06060C\",\"mCommands\":\"\",\"mIcon\":2131558892},{\"mCommand\":\"CC06070D\",\"mCommands\":\"\",\"mIcon\":2131558893},{\"mCommand\":\"CC06080E\",\"mCommands\":\"\",\"mIcon\":2131558894},{\"mCommand\":\"CC06090F\",\"mCommands\":\"\",\"mIcon\":2131558895},{\"mCommand\":\"CC060A10\",\"mCommands\":\"\",\"mIcon\":2131558896}]}", ProductModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return productModel;
    }
    /**
     * Builds product 1005: type CC_SM with eight modes whose icons sit under locationIcon rather
     * than mIcon. Which of these keys reaches the model depends on the fields ProductModel
     * declares, since Gson skips JSON keys that match no field.
     */
    private static ProductModel getProduct05() {
        ProductModel productModel = null;
        Gson mGson = new Gson();
        try {
            // There is no logo key here, so the model's logo is left at whatever ProductModel
            // holds when that key is absent.
            productModel = mGson.fromJson("{\"code\":\"1005\",\"name\":\"Melnotra S1\",\"shake\":\"50\",\"slide\":\"20\",\"climax\":\"0\",\"music\":\"0\",\"type\":\"CC_SM\",\"modes\":[{\"mCommand\":\"CC040105\",\"mCommands\":\"\",\"locationIcon\":2131558770},{\"mCommand\":\"CC040206\",\"mCommands\":\"\",\"locationIcon\":2131558771},{\"mCommand\":\"CC040307\",\"mCommands\":\"\",\"locationIcon\":2131558773},{\"mCommand\":\"CC040408\",\"mCommands\":\"\",\"locationIcon\":2131558775},{\"mCommand\":\"CC040509\",\"mCommands\":\"\",\"locationIcon\":2131558776},{\"mCommand\":\"CC04060a\",\"mCommands\":\"\",\"locationIcon\":2131558778},{\"mCommand\":\"CC04070b\",\"mCommands\":\"\",\"locationIcon\":2131558779},{\"mCommand\":\"CC04080c\",\"mCommands\":\"\",\"locationIcon\":2131558780}]}", ProductModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return productModel;
    }

    /**
     * Builds product 1004: type CC_SM with a logo and eight modes keyed by locationIcon.
     */
    private static ProductModel getProduct04(){

        ProductModel productModel = null;
        Gson mGson = new Gson();
        try {
            // Shake 50 and slide 20 are the same as 1005 and 1001. Every code from 2001 upward
            // uses 100 and 100, and the 1xxx codes all use slide 20 with shake 50 or 0.
            productModel = mGson.fromJson("{\"code\":\"1004\",\"name\":\"Melnotra Mini\",\"shake\":\"50\",\"slide\":\"20\",\"climax\":\"0\",\"music\":\"0\",\"logo\":\"https:\\/\\/files.vendor.example\\/product\\/MelnotraMini.jpg\",\"type\":\"CC_SM\",\"modes\":[{\"mCommand\":\"CC040105\",\"mCommands\":\"\",\"locationIcon\":2131558793},{\"mCommand\":\"CC040206\",\"mCommands\":\"\",\"locationIcon\":2131558794},{\"mCommand\":\"CC040307\",\"mCommands\":\"\",\"locationIcon\":2131558795},{\"mCommand\":\"CC040408\",\"mCommands\":\"\",\"locationIcon\":2131558796},{\"mCommand\":\"CC040509\",\"mCommands\":\"\",\"locationIcon\":2131558797},{\"mCommand\":\"CC04060A\",\"mCommands\":\"\",\"locationIcon\":2131558798},{\"mCommand\":\"CC04070B\",\"mCommands\":\"\",\"locationIcon\":2131558799},{\"mCommand\":\"CC04080C\",\"mCommands\":\"\",\"locationIcon\":2131558800}]}", ProductModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return productModel;
    }

    /**
     * Builds product 3001: type sm with ten modes whose commands start with AA05. The sm and sm2
     * products all use AA command prefixes, while the CC_ types use CC prefixes.
     */
    private static ProductModel getProduct3001(){
        ProductModel productModel = null;
        Gson mGson = new Gson();
        try {
            // All mCommands are empty and there is no vibrations list, so a model from this
            // builder carries modes only.
            productModel = mGson.fromJson("{\"code\":\"3001\",\"name\":\"Wildolo\",\"shake\":\"100\",\"slide\":\"100\",\"climax\":\"0\",\"music\":\"0\",\"logo\":\"https:\\/\\/files.vendor.example\\/product\\/icon.png\",\"type\":\"sm\",\"modes\":[{\"mCommand\":\"AA050106\",\"mCommands\":\"\",\"locationIcon\":2131558839},{\"mCommand\":\"AA050207\",\"mCommands\":\"\",\"locationIcon\":2131558840},{\"mCommand\":\"AA050308\",\"mCommands\":\"\",\"locationIcon\":2131558841},{\"mCommand\":\"AA050409\",\"mCommands\":\"\",\"locationIcon\":2131558842},{\"mCommand\":\"AA05050A\",\"mCommands\":\"\",\"locationIcon\":2131558843},{\"mCommand\":\"AA05060B\",\"mCommands\":\"\",\"locationIcon\":2131558844},{\"mCommand\":\"AA05070C\",\"mCommands\":\"\",\"locationIcon\":2131558845},{\"mCommand\":\"AA05080D\",\"mCommands\":\"\",\"locationIcon\":2131558846},{\"mCommand\":\"AA05090E\",\"mCommands\":\"\",\"locationIcon\":2131558847},{\"mCommand\":\"AA050A0F\",\"mCommands\":\"\",\"locationIcon\":2131558848}]}", ProductModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return productModel;
    }

    /**
     * Builds product 1101: type CC_SMS with three modes.
     */
    private static ProductModel getProduct1101(){
        ProductModel productModel = null;
        Gson mGson = new Gson();
        try {
            // Unlike every other builder, the mIcon values here are JSON strings holding web
            // addresses instead of numbers, so the ProductModel field they bind to must accept
            // text. If it cannot, Gson throws, the catch prints the trace, and null is returned.
            productModel = mGson.fromJson("{\"code\":\"1101\",\"name\":\"Melnotra S2\",\"shake\":\"0\",\"slide\":\"20\",\"climax\":\"0\",\"music\":\"0\",\"type\":\"CC_SMS\",\"modes\":[{\"mCommand\":\"CC040105\",\"mCommands\":\"\",\"mIcon\":\"https:\\/\\/files.vendor.example\\/apm\\/7\\/04.png\"},{\"mCommand\":\"CC040206\",\"mCommands\":\"\",\"mIcon\":\"https:\\/\\/files.vendor.example\\/apm\\/7\\/05.png\"},{\"mCommand\":\"CC040307\",\"mCommands\":\"\",\"mIcon\":\"https:\\/\\/files.vendor.example\\/apm\\/7\\/06.png\"}]}", ProductModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return productModel;
    }


    /**
     * Builds product 2201: type CC_SMV with eight modes and eight vibrations, all keyed by
     * locationIcon.
     */
    private static ProductModel getProduct2201(){
        ProductModel productModel = null;
        Gson mGson = new Gson();
        try {
            // Mode icons run 2131558811 to 2131558818 and vibration icons run 2131558879 to
            // 2131558886, one consecutive value per entry in list order.
            productModel = mGson.fromJson("{\"code\":\"2201\",\"name\":\"SINLOLI\",\"shake\":\"100\",\"slide\":\"100\",\"climax\":\"0\",\"music\":\"0\",\"logo\":\"https:\\/\\/files.vendor.example\\/product\\/butt.jpg\",\"type\":\"CC_SMV\",\"modes\":[{\"mCommand\":\"CC040105\",\"mCommands\":\"\",\"locationIcon\":2131558811},{\"mCommand\":\"CC040206\",\"mCommands\":\"\",\"locationIcon\":2131558812},{\"mCommand\":\"CC040307\",\"mCommands\":\"\",\"locationIcon\":2131558813},{\"mCommand\":\"CC040408\",\"mCommands\":\"\",\"locationIcon\":2131558814},{\"mCommand\":\"CC040509\",\"mCommands\":\"\",\"locationIcon\":2131558815},{\"mCommand\":\"CC04060A\",\"mCommands\":\"\",\"locationIcon\":2131558816},{\"mCommand\":\"CC04070B\",\"mCommands\":\"\",\"locationIcon\":2131558817},{\"mCommand\":\"CC04080C\",\"mCommands\":\"\",\"locationIcon\":2131558818}],\"vibrations\":[{\"mCommand\":\"CC060107\",\"mCommands\":\"\",\"locationIcon\":2131558879},{\"mCommand\":\"CC060208\",\"mCommands\":\"\",\"locationIcon\":2131558880},{\"mCommand\":\"CC060309\",\"mCommands\":\"\",\"locationIcon\":2131558881},{\"mCommand\":\"CC06040A\",\"mCommands\":\"\",\"locationIcon\":2131558882},{\"mCommand\":\"CC06050B\",\"mCommands\":\"\",\"locationIcon\":2131558883},{\"mCommand\":\"CC06060C\",\"mCommands\":\"\",\"locationIcon\":2131558884},{\"mCommand\":\"CC06070D\",\"mCommands\":\"\",\"locationIcon\":2131558885},{\"mCommand\":\"CC06080E\",\"mCommands\":\"\",\"locationIcon\":2131558886}]}", ProductModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return productModel;
    }

    /**
     * Builds product 2204: type CC_SMV with a logo and ten modes and ten vibrations, all keyed by
     * locationIcon.
     */
    private static ProductModel getProduct2204(){
        ProductModel productModel = null;
        Gson mGson = new Gson();
        try {
            // Gson fills each list in the order the entries are written, so an entry's position in
            // modes or vibrations follows its position in this literal.
            productModel = mGson.fromJson("{\"code\":\"2204\",\"name\":\"Sinloli Cosima\",\"shake\":\"100\",\"slide\":\"100\",\"climax\":\"0\",\"music\":\"0\",\"logo\":\"https:\\/\\/files.vendor.example\\/product\\/SinloliCosimaMin.png\",\"type\":\"CC_SMV\",\"modes\":[{\"mCommand\":\"CC040105\",\"mCommands\":\"\",\"locationIcon\":2131558829},{\"mCommand\":\"CC040206\",\"mCommands\":\"\",\"locationIcon\":2131558830},{\"mCommand\":\"CC040307\",\"mCommands\":\"\",\"locationIcon\":2131558831},{\"mCommand\":\"CC040408\",\"mCommands\":\"\",\"locationIcon\":2131558832},{\"mCommand\":\"CC040509\",\"mCommands\":\"\",\"locationIcon\":2131558833},{\"mCommand\":\"CC04060A\",\"mCommands\":\"\",\"locationIcon\":2131558834},{\"mCommand\":\"CC04070B\",\"mCommands\":\"\",\"locationIcon\":2131558835},{\"mCommand\":\"CC04080C\",\"mCommands\":\"\",\"locationIcon\":2131558835},{\"mCommand\":\"CC04090D\",\"mCommands\":\"\",\"locationIcon\":2131558835},{\"mCommand\":\"CC040A0E\",\"mCommands\":\"\",\"locationIcon\":2131558836}],\"vibrations\":[{\"mCommand\":\"CC060107\",\"mCommands\":\"\",\"locationIcon\":2131558897},{\"mCommand\":\"CC060208\",\"mCommands\":\"\",\"locationIcon\":2131558898},{\"mCommand\":\"CC060309\",\"mCommands\":\"\",\"locationIcon\":2131558899},{\"mCommand\":\"CC06040A\",\"mCommands\":\"\",\"locationIcon\":2131558900},{\"mCommand\":\"CC06050B\",\"mCommands\":\"\",\"locationIcon\":2131558901},{\"mCommand\":\"CC06060C\",\"mCommands\":\"\",\"locationIcon\":2131558902},{\"mCommand\":\"CC06070D\",\"mCommands\":\"\",\"locationIcon\":2131558903},{\"mCommand\":\"CC06080E\",\"mCommands\":\"\",\"locationIcon\":2131558903},{\"mCommand\":\"CC06090F\",\"mCommands\":\"\",\"locationIcon\":2131558903},{\"mCommand\":\"CC060A10\",\"mCommands\":\"\",\"locationIcon\":2131558904}]}", ProductModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return productModel;
    }

    /**
     * Builds product 3101: type CC_SMV with a logo and ten modes and ten vibrations, all with
     * numeric mIcon values.
     */
    private static ProductModel getProduct3101(){
        ProductModel productModel = null;
        Gson mGson = new Gson();
        try {
            // The mode and vibration command strings are the same ones 2101 uses, and both have
            // type CC_SMV; only the name, logo and icon values differ.
            productModel = mGson.fromJson("{\"code\":\"3101\",\"name\":\"Eropair V1\",\"shake\":\"100\",\"slide\":\"100\",\"climax\":\"0\",\"music\":\"0\",\"logo\":\"https:\\/\\/files.vendor.example\\/product\\/V1.jpg\",\"type\":\"CC_SMV\",\"modes\":[{\"mCommand\":\"CC040105\",\"mCommands\":\"\",\"mIcon\":2131558849},{\"mCommand\":\"CC040206\",\"mCommands\":\"\",\"mIcon\":2131558850},{\"mCommand\":\"CC040307\",\"mCommands\":\"\",\"mIcon\":2131558851},{\"mCommand\":\"CC040408\",\"mCommands\":\"\",\"mIcon\":2131558852},{\"mCommand\":\"CC040509\",\"mCommands\":\"\",\"mIcon\":2131558853},{\"mCommand\":\"CC04060A\",\"mCommands\":\"\",\"mIcon\":2131558854},{\"mCommand\":\"CC04070B\",\"mCommands\":\"\",\"mIcon\":2131558855},{\"mCommand\":\"CC04080C\",\"mCommands\":\"\",\"mIcon\":2131558856},{\"mCommand\":\"CC04090D\",\"mCommands\":\"\",\"mIcon\":2131558857},{\"mCommand\":\"CC040A0E\",\"mCommands\":\"\",\"mIcon\":2131558858}],\"vibrations\":[{\"mCommand\":\"CC060107\",\"mCommands\":\"\",\"mIcon\":2131558907},{\"mCommand\":\"CC060208\",\"mCommands\":\"\",\"mIcon\":2131558908},{\"mCommand\":\"CC060309\",\"mCommands\":\"\",\"mIcon\":2131558909},{\"mCommand\":\"CC06040A\",\"mCommands\":\"\",\"mIcon\":2131558910},{\"mCommand\":\"CC06050B\",\"mCommands\":\"\",\"mIcon\":2131558911},{\"mCommand\":\"CC06060C\",\"mCommands\":\"\",\"mIcon\":2131558912},{\"mCommand\":\"CC06070D\",\"mCommands\":\"\",\"mIcon\":2131558913},{\"mCommand\":\"CC06080E\",\"mCommands\":\"\",\"mIcon\":2131558914},{\"mCommand\":\"CC06090F\",\"mCommands\":\"\",\"mIcon\":2131558915},{\"mCommand\":\"CC060A10\",\"mCommands\":\"\",\"mIcon\":2131558916}]}", ProductModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return productModel;
    }

    /**
     * Builds product 2001: type sm2 with ten modes and nine vibrations; it is the only entry whose
     * music value is "1".
     */
    private static ProductModel getProduct2001(){
        ProductModel productModel = null;
        Gson mGson = new Gson();
        try {
            // Vibration commands here use the AA06 prefix, matching the AA style of its own modes,
            // whereas the CC_SMV products use CC06.
            productModel = mGson.fromJson("{\"code\":\"2001\",\"name\":\"AIM Cup\",\"shake\":\"100\",\"slide\":\"100\",\"climax\":\"0\",\"music\":\"1\",\"type\":\"sm2\",\"modes\":[{\"mCommand\":\"AA050106\",\"mCommands\":\"\",\"locationIcon\":2131558801},{\"mCommand\":\"AA050207\",\"mCommands\":\"\",\"locationIcon\":2131558802},{\"mCommand\":\"AA050308\",\"mCommands\":\"\",\"locationIcon\":2131558803},{\"mCommand\":\"AA050409\",\"mCommands\":\"\",\"locationIcon\":2131558804},{\"mCommand\":\"AA05050A\",\"mCommands\":\"\",\"locationIcon\":2131558805},{\"mCommand\":\"AA05060B\",\"mCommands\":\"\",\"locationIcon\":2131558806},{\"mCommand\":\"AA05070C\",\"mCommands\":\"\",\"locationIcon\":2131558807},{\"mCommand\":\"AA05080D\",\"mCommands\":\"\",\"locationIcon\":2131558808},{\"mCommand\":\"AA05090E\",\"mCommands\":\"\",\"locationIcon\":2131558809},{\"mCommand\":\"AA050A0F\",\"mCommands\":\"\",\"locationIcon\":2131558810}],\"vibrations\":[{\"mCommand\":\"AA060107\",\"mCommands\":\"\",\"locationIcon\":2131558870},{\"mCommand\":\"AA060208\",\"mCommands\":\"\",\"locationIcon\":2131558871},{\"mCommand\":\"AA060309\",\"mCommands\":\"\",\"locationIcon\":2131558872},{\"mCommand\":\"AA06040A\",\"mCommands\":\"\",\"locationIcon\":2131558873},{\"mCommand\":\"AA06050B\",\"mCommands\":\"\",\"locationIcon\":2131558874},{\"mCommand\":\"AA06060C\",\"mCommands\":\"\",\"locationIcon\":2131558875},{\"mCommand\":\"AA06070D\",\"mCommands\":\"\",\"locationIcon\":2131558876},{\"mCommand\":\"AA06080E\",\"mCommands\":\"\",\"locationIcon\":2131558877},{\"mCommand\":\"AA06090F\",\"mCommands\":\"\",\"locationIcon\":2131558878}]}", ProductModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return productModel;
    }

    /**
     * Builds product 1001, the only entry whose modes carry non-empty mCommands.
     */
    private static ProductModel getProduct01(){

        ProductModel productModel = null;
        Gson mGson = new Gson();
        try {
            // Each mCommands value is wrapped in single quotes so its inner double quotes need no
            // escaping; Gson's fromJson(String) reads leniently and accepts this. The value is a
            // JSON string whose text is an array of objects with s, e and t fields, so this parse
            // does not unpack that array. For example, the first mode's text holds s 5, e 55, t 8,
            // then s 55, e 5, t 8. This literal also has no music key.
            productModel = mGson.fromJson("{\"code\":\"1001\",\"name\":\"AK Series\",\"shake\":\"50\",\"slide\":\"20\",\"climax\":\"0\",\"type\":\"sm\",\"modes\":[{\"mCommand\":\"AA050106\",\"mCommands\":'[{\"s\":5,\"e\":55,\"t\":8},{\"s\":55,\"e\":5,\"t\":8}]',\"locationIcon\":2131558770},{\"mCommand\":\"AA050207\",\"mCommands\":'[{\"s\":66,\"e\":66,\"t\":3.1},{\"s\":0,\"e\":0,\"t\":0.5}]',\"locationIcon\":2131558772},{\"mCommand\":\"AA050308\",\"mCommands\":'[{\"s\":48,\"e\":48,\"t\":1.4},{\"s\":68,\"e\":68,\"t\":0.8},{\"s\":0,\"e\":0,\"t\":0.5}]',\"locationIcon\":2131558774},{\"mCommand\":\"AA050409\",\"mCommands\":'[{\"s\":30,\"e\":30,\"t\":1},{\"s\":50,\"e\":50,\"t\":1},{\"s\":40,\"e\":40,\"t\":0.5}]',\"locationIcon\":2131558775},{\"mCommand\":\"AA05050A\",\"mCommands\":'[{\"s\":80,\"e\":80,\"t\":2},{\"s\":50,\"e\":50,\"t\":1.2}]',\"locationIcon\":2131558777},{\"mCommand\":\"AA05060B\",\"mCommands\":'[{\"s\":80,\"e\":80,\"t\":1.2},{\"s\":40,\"e\":40,\"t\":0.6},{\"s\":0,\"e\":0,\"t\":0.6}]',\"locationIcon\":2131558778},{\"mCommand\":\"AA05070C\",\"mCommands\":'[{\"s\":30,\"e\":30,\"t\":0.3},{\"s\":80,\"e\":80,\"t\":0.2},{\"s\":0,\"e\":0,\"t\":0.2}]',\"locationIcon\":2131558779},{\"mCommand\":\"AA05080D\",\"mCommands\":'[{\"s\":80,\"e\":80,\"t\":1.2},{\"s\":100,\"e\":100,\"t\":0.5}]',\"locationIcon\":2131558780}]}", ProductModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return productModel;
    }

    private static ProductModel getProduct02(){
        ProductModel productModel = null;
        Gson mGson = new Gson();
        try {
            // Builds product 1002: type sm with shake 0. Its nine modes are the first nine of the
            // ten AA05 commands that 3001 lists, each with an empty mCommands; there is no music
            // key and no vibrations list.
            productModel = mGson.fromJson("{\"code\":\"1002\",\"name\":\"Pro Traveler\",\"shake\":\"0\",\"slide\":\"20\",\"climax\":\"0\",\"type\":\"sm\",\"modes\":[{\"mCommand\":\"AA050106\",\"mCommands\":\"\",\"locationIcon\":2131558781},{\"mCommand\":\"AA050207\",\"mCommands\":\"\",\"locationIcon\":2131558782},{\"mCommand\":\"AA050308\",\"mCommands\":\"\",\"locationIcon\":2131558783},{\"mCommand\":\"AA050409\",\"mCommands\":\"\",\"locationIcon\":2131558784},{\"mCommand\":\"AA05050A\",\"mCommands\":\"\",\"locationIcon\":2131558785},{\"mCommand\":\"AA05060B\",\"mCommands\":\"\",\"locationIcon\":2131558786},{\"mCommand\":\"AA05070C\",\"mCommands\":\"\",\"locationIcon\":2131558787},{\"mCommand\":\"AA05080D\",\"mCommands\":\"\",\"locationIcon\":2131558788},{\"mCommand\":\"AA05090E\",\"mCommands\":\"\",\"locationIcon\":2131558789}]}", ProductModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return productModel;
    }
    /**
     * Builds product 1003: type sm with three modes; it is the only entry whose climax value is
     * "1".
     */
    private static ProductModel getProduct03(){
        ProductModel productModel = null;
        Gson mGson = new Gson();
        try {
            // The three commands are the first three used by 1001 and 1002. Like those two, it has
            // no music key, so that field stays at ProductModel's own default.
            productModel = mGson.fromJson("{\"code\":\"1003\",\"name\":\"Sex Droid\",\"shake\":\"0\",\"slide\":\"20\",\"climax\":\"1\",\"type\":\"sm\",\"modes\":[{\"mCommand\":\"AA050106\",\"mCommands\":\"\",\"locationIcon\":2131558790},{\"mCommand\":\"AA050207\",\"mCommands\":\"\",\"locationIcon\":2131558791},{\"mCommand\":\"AA050308\",\"mCommands\":\"\",\"locationIcon\":2131558792}]}", ProductModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return productModel;
    }

}
