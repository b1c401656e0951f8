/*
 * Plain holder for a numeric code with its name and description; the getters and setters only
 * store and return values, with no checks or defaults.
 */
package app.payment;

public class ResultInfo {
    private Integer code;
    private String name;
    private String description;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
