/*
 * Provides static typed accessors for app settings and game records, each bound to one fixed key
 * in the shared PrefsStore. A getter returns its given default until that key has been written.
 * Setters go through PrefsStore.putValue, so the matching getter sees a new value at once. Each
 * key string is repeated in its getter and setter, so renaming a key means changing both. Several
 * string settings hold packed digit or score strings whose format is left to their callers.
 */
package com.zalrotro.korea.storage;

public class AppSettings {
    /**
     * Resolved once when the class initializes and shared with RelayPointStore, so both classes
     * read and write the same preferences.
     */
    private static PrefsStore store = PrefsStore.getInstance();

    public static int getCheckRate() {
        // A key must always be read with the type it was stored as. SharedPreferences throws
        // ClassCastException if, for example, an int key is read with getString.
        return store.getInt("check_rate", 0);
    }
    public static void setUserNamecheck(int check) {
        store.putValue("user_namecheck", check);
    }
    public static int getRelayBalloon() {
        return store.getInt("relay_balloon", 1);
    }
    public static int getRelayStart() {
        return store.getInt("relay_start", 1);
    }
    public static int getIntentValue() {
        // Default -1 lets callers tell an unset value apart from a stored 0.
        return store.getInt("intent_value", -1);
    }
    public static int getHelpType() {
        return store.getInt("help_type", 0);
    }
    public static int getRiddleAddr() {
        return store.getInt("riddle_addr", 0);
    }
    public static int getRiddleGameAddr() {
        return store.getInt("riddle_game_addr", 0);
    }
    public static int getAdValue() {
        return store.getInt("ad_value", 1);
    }
    public static int getSokdamAddress() {
        return store.getInt("sokdam_address", 0);
    }
    public static int getStartColor() {
        return store.getInt("start_color", 1);
    }
    public static String getTodayDate() {
        // Callers see the two-character string "00" until setTodayDate stores a value.
        return store.getString("today_date", "00");
    }
    public static int getTodayAddress() {
        return store.getInt("today_address", 0);
    }
    public static String getTotalMonthscore() {
        // Distinct from "monthtotal_score", which getMonthtotalScore reads. This key defaults to
        // an empty string, while the other defaults to the five-entry score list.
        return store.getString("total_monthscore", "");
    }
    public static String getTotalScore() {
        // The default lists five name and score pairs joined by "--", with scores falling from
        // 1500 to 500. getMonthtotalScore and getPersonTotalscore use this exact default under
        // their own keys.
        return store.getString("total_score", "EAGLE--1500--WOLF--1100--LION--900--TIGER--700--BEAR--500");
    }
    public static String getRelayUsedData() {
        // The default is a 30-digit string identical to the relay_last_jumsu default, so both
        // start out the same.
        return store.getString("relay_used_data", "100000100000100000100000100000");
    }
    public static int getUserNamecheck() {
        return store.getInt("user_namecheck", 0);
    }
    public static boolean isBuyCoin() {
        // BillingManager credits a purchase only while this is false and sets it true right away.
        // It must be set back to false before another purchase can add points.
        return store.getBoolean("buy_coin", false);
    }
    public static boolean isUseSound() {
        // Sound stays off until setUseSound(true) is called.
        return store.getBoolean("use_sound", false);
    }
    public static int getActivityResult() {
        return store.getInt("activity_result", 0);
    }
    public static void setActivityResult(int value) {
        store.putValue("activity_result", value);
    }
    public static void setFirstGrade(String values) {
        store.putValue("first_grade", values);
    }
    public static void setBuyCoin(boolean value) {
        store.putValue("buy_coin", value);
    }
    public static int getBuyCode() {
        // Default 10. BillingManager adds 200 points when this is 0. Any other value adds 100 and
        // indexes its five purchase flags, so only 1 to 4 work there.
        return store.getInt("buy_code", 10);
    }
    public static void setBuyCode(int value) {
        store.putValue("buy_code", value);
    }
    public static void setInstallApp(String value) {
        store.putValue("install_app", value);
    }
    public static void setChangeRecord(boolean on) {
        store.putValue("chaange_record", on);
    }
    public static int getChosengStage() {
        return store.getInt("choseng_stage", 0);
    }
    public static void setChosengStage(int value) {
        store.putValue("choseng_stage", value);
    }
    public static void setRelayLastJumsu(String value) {
        store.putValue("relay_last_jumsu", value);
    }
    public static void setNewhighScore(boolean on) {
        store.putValue("newhigh_score", on);
    }

    public static int getDataVersion() {
        // A fresh install reads version 0 until setDataVersion stores one.
        return store.getInt("data_version", 0);
    }

    public static void setDataVersion(int value) {
        store.putValue("data_version", value);
    }


    public static void setRelayLastLevel(String value) {
        store.putValue("relay_last_level", value);
    }
    public static void setNewappInstall(boolean on) {
        store.putValue("newapp_install", on);
    }
    public static int getRelayDictionary() {
        return store.getInt("relay_dictionary", 0);
    }
    public static void setDeviceLang(int value) {
        store.putValue("device_lang", value);
    }
    public static void setRelayLastLife(String value) {
        store.putValue("relay_last_life", value);
    }
    public static void setUseSound(boolean on) {
        store.putValue("use_sound", on);
    }
    public static int getWordLevel() {
        return store.getInt("word_level", 0);
    }
    public static void setRelayLastGrade(String value) {
        store.putValue("relay_last_grade", value);
    }
    public static void setRelayDictionary(int value) {
        store.putValue("relay_dictionary", value);
    }
    public static int getFreecoinIndex() {
        return store.getInt("freecoin_index", 0);
    }
    public static void setMonthtotalScore(String value) {
        store.putValue("monthtotal_score", value);
    }
    public static void setWordLevel(int value) {
        store.putValue("word_level", value);
    }
    public static int getRelayGameLevel() {
        // Starts at 1, as relay_start, relay_balloon, ad_value and start_color do, while most
        // other ints start at 0.
        return store.getInt("relay_game_level", 1);
    }
    public static void setAdNewlinkpage(String value) {
        store.putValue("ad_newlinkpage", value);
    }
    public static void setFreecoinIndex(int value) {
        store.putValue("freecoin_index", value);
    }
    public static void setRelayGameLevel(int value) {
        store.putValue("relay_game_level", value);
    }
    public static void setNickName(String value) {
        store.putValue("nick_name", value);
    }
    public static boolean isNewhighScore() {
        return store.getBoolean("newhigh_score", false);
    }
    public static String getInstallApp() {
        // The default is ten zeros, one character per position.
        return store.getString("install_app", "0000000000");
    }
    public static void setUseLanguage(int values) {
        store.putValue("use_language", values);
    }
    public static void setAdOldlinkpage(String value) {
        store.putValue("ad_oldlinkpage", value);
    }
    public static String getRelayLastJumsu() {
        // Has the same 30-digit default as relay_used_data.
        return store.getString("relay_last_jumsu", "100000100000100000100000100000");
    }
    public static void setLastPoint(int value) {
        store.putValue("last_point", value);
    }
    public static void setPersonTotalscore(String value) {
        store.putValue("person_totalscore", value);
    }
    public static String getRelayLastLevel() {
        // The default is seven zeros, and relay_last_life uses the same seven-character default.
        return store.getString("relay_last_level", "0000000");
    }
    public static void setLostBackcolor(int choice) {
        store.putValue("lost_backcolor", choice);
    }
    public static void setTodayDate(String value) {
        store.putValue("today_date", value);
    }
    public static String getRelayLastLife() {
        return store.getString("relay_last_life", "0000000");
    }
    public static void setMyweekbestScore(int value) {
        store.putValue("myweekbest_score", value);
    }
    public static void setTotalMonthscore(String value) {
        store.putValue("total_monthscore", value);
    }
    public static int getLastPoint() {
        return store.getInt("last_point", 0);
    }
    public static void setMonthChange(int value) {
        store.putValue("month_change", value);
    }
    public static void setTotalScore(String value) {
        store.putValue("total_score", value);
    }
    public static String getRelayLastGrade() {
        // The default is a 15-character digit string.
        return store.getString("relay_last_grade", "100100100100100");
    }
    public static void setMycurrentPoint(int value) {
        store.putValue("mycurrent_point", value);
    }
    public static void setRelayUsedData(String value) {
        store.putValue("relay_used_data", value);
    }
    public static int getLostBackcolor() {
        return store.getInt("lost_backcolor", 1);
    }
    public static void setNamePassword(int value) {
        store.putValue("name_password", value);
    }
    public static int getMyweekbestScore() {
        // Default 100, whereas getLastPoint and getMycurrentPoint start at 0.
        return store.getInt("myweekbest_score", 100);
    }
    public static void setCheckRate(int value) {
        store.putValue("check_rate", value);
    }
    public static int getMonthChange() {
        return store.getInt("month_change", 0);
    }
    public static void setRelayBalloon(int choice) {
        store.putValue("relay_balloon", choice);
    }
    public static String getMonthtotalScore() {
        // Reads "monthtotal_score", which setMonthtotalScore writes. getTotalMonthscore and
        // setTotalMonthscore use a separate key.
        return store.getString("monthtotal_score", "EAGLE--1500--WOLF--1100--LION--900--TIGER--700--BEAR--500");
    }
    public static void setRelayStart(int value) {
        store.putValue("relay_start", value);
    }

    public static int getMycurrentPoint() {
        return store.getInt("mycurrent_point", 0);
    }

    public static void setIntentValue(int value) {
        store.putValue("intent_value", value);
    }
    public static int getNamePassword() {
        return store.getInt("name_password", 0);
    }

    public static void setRiddleAddr(int value) {
        store.putValue("riddle_addr", value);
    }

    public static void setRiddleGameAddr(int value) {
        store.putValue("riddle_game_addr", value);
    }
    public static boolean isNewappInstall() {
        // Stays false until setNewappInstall(true) is called.
        return store.getBoolean("newapp_install", false);
    }
    public static String getAdNewlinkpage() {
        // Returns "newlink" until setAdNewlinkpage stores a value. getAdOldlinkpage likewise falls
        // back to "oldlink".
        return store.getString("ad_newlinkpage", "newlink");
    }

    public static void setAdValue(int value) {
        store.putValue("ad_value", value);
    }
    public static String getNickName() {
        // Callers get "Wolf" until setNickName stores a name.
        return store.getString("nick_name", "Wolf");
    }

    public static void setSokdamAddress(int value) {
        store.putValue("sokdam_address", value);
    }

    public static String getAdOldlinkpage() {
        return store.getString("ad_oldlinkpage", "oldlink");
    }

    public static void setStartColor(int value) {
        store.putValue("start_color", value);
    }
    public static String getPersonTotalscore() {
        // Has the same default score list as getTotalScore, stored under its own key.
        return store.getString("person_totalscore", "EAGLE--1500--WOLF--1100--LION--900--TIGER--700--BEAR--500");
    }
    public static void setTodayAddress(int value) {
        store.putValue("today_address", value);
    }
}
