/*
 * Plain mutable holder for one user's name, id, an ear type and a frequency and level for each
 * ear. All values are nullable boxed types that start as null, and they are exposed only through
 * getters and setters with no checks or conversion.
 */
package app.lorranor.mobile.lorranor.models;

public class MyUserInfo {
    private String name = null;
    /**
     * The per-ear values are Long objects, so an unset one returns null, and unboxing it to a long
     * throws NullPointerException.
     */
    private Long leftFrequency = null;
    private Long rightFrequency = null;
    private Long leftLevel = null;
    private Long rightLevel = null;
    private Long earType = null;
    private Long id=null;

    public Long getEarType() {
        return earType;
    }
    public void setEarType(Long earType) {
        this.earType = earType;
    }

    public Long getId() {
        return id;
    }
    public void setId(Long id){
        this.id= id;
    }


    public String getName() {
        return name;
    }
    public void setName(String name){
        this.name = name;
    }


    public void setLeftFrequency(Long lf){
        leftFrequency = lf;
    }
    public Long getLeftFrequency() {
        return leftFrequency;
    }

    public void setRightFrequency(Long rf){
        rightFrequency = rf;
    }
    public Long getRightFrequency() {
        return rightFrequency;
    }

    public void setLeftLevel(Long ll){
        leftLevel = ll;
    }
    public Long getLeftLevel() {
        return leftLevel;
    }

    public void setRightLevel(Long rl){
        rightLevel = rl;
    }
    public Long getRightLevel() {
        return rightLevel;
    }
}
