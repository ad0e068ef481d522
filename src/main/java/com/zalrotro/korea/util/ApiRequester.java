/*
 * Builds a query string from the player's name, an app id and, for uploads, a score, then hands it
 * with a fixed endpoint and a reply callback to JsonApiTask. The constructor does all the work.
 * serviceIdx 0 fetches the group ranking and stores it through AppSettings. serviceIdx 1 uploads
 * the score stamped with the current time, and any other value does nothing. The settings change
 * only when the callback runs with a reply, not when the constructor returns.
 */
package com.zalrotro.korea.util;

import com.zalrotro.korea.storage.AppSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("CharsetObjectCanBeUsed")
public class ApiRequester
{
    public ApiRequester(String userName, String appId, String userScore, int serviceIdx)
    {
        String param;

        switch (serviceIdx) {
            // 회원 그룹별 점수 수신 과정 : 그룹별 데이터 수신
            case 0:
                try {
                    // Only userName is URL-encoded; appId is appended as given.
                    param = "n=" + URLEncoder.encode(userName, "UTF-8") + "&g=2&t=" + appId;
                }
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return;
                }

                try {

                    // The reply must be a JSON object whose "result" is either the word ERROR,
                    // compared case-insensitively, or the text of a JSON array of rows with "name"
                    // and "count" strings. A null reply is ignored.
                    JsonApiTask.JsonCallback groupListCallback = strJson ->
                    {
                        String name;

                        if (strJson == null) return;

                        try {
                            int i;
                            StringBuilder strBuild = new StringBuilder();
                            JSONObject json = new JSONObject(strJson);
                            String result = json.getString("result");
                            if (result.compareToIgnoreCase("ERROR") == 0) {
                                System.out.println("[TRACE], JsonApiTask.CallBack.onResponse2(strJson) : " + strJson);
                            } else {
                                JSONArray jsonArray = new JSONArray(result);
                                JSONObject row;
                                for (i = 0; i < jsonArray.length(); i++) {
                                    row = jsonArray.getJSONObject(i);
                                    name = URLDecoder.decode(row.getString("name"), "UTF-8").trim();
                                    String score = row.getString("count");

                                    // Names longer than five characters lose their last five after
                                    // URL-decoding and trimming, so "Kim12345" becomes "Kim".
                                    if (name.length() > 5)
                                        name = name.substring(0, name.length() - 5);

                                    // Pairs are joined with "--" between every item, the separator
                                    // insertRankEntry splits on. Rows Kim/90 and Lee/80 give
                                    // "Kim--90--Lee--80".
                                    if (i < (jsonArray.length() - 1))
                                        strBuild.append(name).append("--").append(score).append("--");
                                    else {
                                        strBuild.append(name).append("--").append(score);
                                        // Only the final row's count is saved as the last point,
                                        // 80 in the example above. An empty array stores an empty
                                        // ranking and leaves the last point unchanged.
                                        AppSettings.setLastPoint(Integer.parseInt(score));
                                    }
                                }
                                AppSettings.setFirstGrade(strBuild.toString());
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    };

                    JsonApiTask task = new JsonApiTask(groupListCallback);
                    task.execute("https://www.wordgame.example/api/v2/q-00r", param);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            // 시각과 함께 회원 점수를 전송하는 과정
            case 1:
                try {
                    // The timestamp uses the device's default time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.KOREA);
                    String time = sdf.format(new Date());
                    param = "vd=" + URLEncoder.encode(time, "UTF-8") + "&n=" + URLEncoder.encode(userName, "UTF-8")
                            + "&g=2&t=" + appId + "&c=" + URLEncoder.encode(userScore, "UTF-8");
                } catch (Exception e) {
                    // Any failure here, including a null name or score, leaves the query empty,
                    // and the upload below is still sent with it.
                    e.printStackTrace();
                    param = "";
                }

                try {
                    // Both branches only print the raw reply and nothing is stored, so the
                    // upload's outcome shows only in the log.
                    JsonApiTask.JsonCallback uploadCallback = strJson ->
                    {
                        if (strJson == null) return;

                        try {
                            JSONObject json = new JSONObject(strJson);
                            String result = json.getString("result");
                            // 오류 응답인 경우
                            if (result.compareToIgnoreCase("ERROR") == 0) {
                                System.out.println("[TRACE], JsonApiTask.CallBack.onResponse(strJson) : " + strJson);
                            }
                            // 정상 응답인 경우
                            else {
                                System.out.println("[TRACE], JsonApiTask.CallBack.onResponse(strJson) : " + strJson);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    };

                    JsonApiTask task2 = new JsonApiTask(uploadCallback);
                    task2.execute("https://www.wordgame.example/api/v2/u-00r", param);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
