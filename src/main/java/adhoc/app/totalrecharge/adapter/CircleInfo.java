/*
 * Plain holder of twelve package-private String fields, read and written only through accessors.
 * Nothing is checked or defaulted, so any field never set stays null. Not every field has both
 * accessors: description and extra have setters but no getters, so only code in this package can
 * read them, through the fields directly.
 */
package adhoc.app.totalrecharge.adapter;

public class CircleInfo {
    public String getRegion() {
        return this.region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getTag() {
        return this.tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getCategory() {
        return this.category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getKind() {
        return this.kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    /**
     * Different adapters in this package display different fields. The circle spinner shows code,
     * the operator spinner shows value, the state spinner shows title, and booking rows show
     * value, region, category, tag and kind.
     */
    String id;
    String code;
    String title;
    String label;
    String description;
    String extra;
    String subtitle;
    String value;
    String region;
    String category;
    String tag;
    String kind;

    public String getValue() {
        return this.value;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTitle() {
        return this.title;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getLabel() {
        return this.label;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getCode() {
        return this.code;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return this.id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setId(String id) {
        this.id = id;
    }

}
