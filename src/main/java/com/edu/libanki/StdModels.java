package com.edu.libanki;

/** The note types a collection starts with. */
public class StdModels {
    private static final String CSS = ".card {\n font-family: arial;\n font-size: 20px;\n text-align: center;\n color: black;\n background-color: white;\n}\n";

    public static final StdModels BASIC_MODEL = new StdModels("Basic", new String[] {"Front", "Back"},
            "{{Front}}", "{{FrontSide}}\n\n<hr id=answer>\n\n{{Back}}");
    /** An image (an SVG of masks over a picture) on the front; the answer text on the back. */
    public static final StdModels IMAGE_OCCLUSION_MODEL = new StdModels("Image Occlusion", new String[] {"Image", "Back"},
            "{{Image}}", "{{FrontSide}}\n\n<hr id=answer>\n\n{{Back}}");

    private final String mName;
    private final String[] mFields;
    private final String mQfmt;
    private final String mAfmt;

    private StdModels(String name, String[] fields, String qfmt, String afmt) {
        mName = name;
        mFields = fields;
        mQfmt = qfmt;
        mAfmt = afmt;
    }

    public String getDefaultName() {
        return mName;
    }

    /** Adds a new model of this kind to the collection and returns it. */
    public Model add(Collection col) {
        com.edu.utils.JSONArray flds = new com.edu.utils.JSONArray();
        for (int i = 0; i < mFields.length; i++) {
            flds.put(new com.edu.utils.JSONObject().put("name", mFields[i]).put("ord", i));
        }
        com.edu.utils.JSONArray tmpls = new com.edu.utils.JSONArray();
        tmpls.put(new com.edu.utils.JSONObject().put("name", "Card 1").put("ord", 0)
                .put("qfmt", mQfmt).put("afmt", mAfmt));
        Model m = new Model("{}");
        m.put("name", mName);
        m.put("type", 0);
        m.put("sortf", 0);
        m.put("flds", flds);
        m.put("tmpls", tmpls);
        m.put("css", CSS);
        m.put("tags", new com.edu.utils.JSONArray());
        col.getModels().add(m);
        return m;
    }
}
