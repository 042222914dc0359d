package com.edu.anki.cardpreview;

import com.alibaba.fastjson.JSONArray;
import com.edu.libanki.Collection;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A card of a store deck that is not in the collection: its note type's templates, fields and
 * style and one note's field values, as PreviewActivity hands them over.
 */
public class Card {
    private String mQfmt = "";
    private String mAfmt = "";
    private String mCss = "";
    private String[] mFields = new String[0];
    private com.edu.utils.JSONArray mFlds = new com.edu.utils.JSONArray();

    public Card(Collection col) {
    }

    /** The note type's templates; the one shown is given by setBqfmt/setbafmt. */
    public void setTempls(JSONArray templs) {
    }

    public void setBqfmt(String qfmt) {
        mQfmt = qfmt == null ? "" : qfmt;
    }

    public void setbafmt(String afmt) {
        mAfmt = afmt == null ? "" : afmt;
    }

    public void setCss(String css) {
        mCss = css == null ? "" : css;
    }

    public void setfield(String[] fields) {
        mFields = fields;
    }

    /** The note type's field list (each with its "name") and templates (see setTempls). */
    public void setModel(com.edu.utils.JSONArray flds, com.edu.utils.JSONArray tmpls) {
        mFlds = flds;
    }

    public String getQfmt() {
        return mQfmt;
    }

    public String getAfmt() {
        return mAfmt;
    }

    public String getCss() {
        return mCss;
    }

    /** Field name to value, in the note type's order. */
    public Map<String, String> fieldMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < mFlds.length(); i++) {
            map.put(mFlds.optJSONObject(i).optString("name"), i < mFields.length ? mFields[i] : "");
        }
        return map;
    }
}
