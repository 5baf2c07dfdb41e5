/*
 * Loads the place list from the JSON resource once, filters it by city and keyword on the calling
 * thread, cuts out the page starting at pageNum * pageSize (page 1 of size 20 is items 20 to 39),
 * and posts it to the listener on the main thread.
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AMap search's com.amap.api.services.poisearch.PoiSearch (not served): searches the
 * places listed in the class-path resource /com/amap/api/services/places.json (stubs/data/places.json)
 * whose name, address or city holds the query's keyword (all of them for an empty keyword), in the
 * query's city when one is given, and answers one page of them through the listener with code 1000.
 */
public class PoiSearch {
    private static List<PoiItem> places;

    private final Query query;
    private OnPoiSearchListener listener;

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int resultCode);

        void onPoiItemSearched(PoiItem item, int resultCode);
    }

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        ArrayList<PoiItem> found = new ArrayList<>();
        for (PoiItem item : places()) {
            // The query's category plays no part in matching here, while AMap's search also
            // filters by it.
            boolean inCity = query.city.isEmpty() || item.getCityName().contains(query.city) || query.city.contains(item.getCityName());
            boolean hasKeyword = item.getTitle().contains(query.keyword) || item.getSnippet().contains(query.keyword)
                    || item.getCityName().contains(query.keyword);
            if (inCity && hasKeyword) {
                found.add(item);
            }
        }
        int from = Math.min(query.pageNum * query.pageSize, found.size());
        int to = Math.min(from + query.pageSize, found.size());
        final PoiResult result = new PoiResult(query, new ArrayList<>(found.subList(from, to)));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPoiSearched(result, 1000);
                }
            }
        });
    }

    private static synchronized List<PoiItem> places() {
        if (places == null) {
            try (InputStream in = PoiSearch.class.getResourceAsStream("/com/amap/api/services/places.json")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, len);
                }
                JSONArray array = new JSONArray(bytes.toString("UTF-8"));
                List<PoiItem> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    list.add(new PoiItem(o.getString("title"), o.getString("address"), o.getString("city"),
                            new LatLonPoint(o.getDouble("lat"), o.getDouble("lon"))));
                }
                places = list;
            } catch (Exception e) {
                throw new IllegalStateException("places.json missing from the class path", e);
            }
        }
        return places;
    }

    public static class Query {
        private final String keyword;
        private final String category;
        private final String city;
        private int pageSize = 20;
        private int pageNum;

        public Query(String keyword, String category, String city) {
            this.keyword = keyword == null ? "" : keyword;
            this.category = category == null ? "" : category;
            this.city = city == null ? "" : city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Query)) {
                return false;
            }
            Query q = (Query) o;
            return keyword.equals(q.keyword) && category.equals(q.category) && city.equals(q.city)
                    && pageSize == q.pageSize && pageNum == q.pageNum;
        }

        @Override
        public int hashCode() {
            return (keyword + "|" + category + "|" + city + "|" + pageSize + "|" + pageNum).hashCode();
        }
    }
}
