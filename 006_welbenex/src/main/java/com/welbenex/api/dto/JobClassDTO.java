/*
 * Describes a job class as a JSON object: a name, a TypeEnum type, a dynamic partition string, a
 * node id and optional integer limits named maxcputime, maxmemory, maxfile, maxnetwork and
 * maxelapsedtime. Jackson maps each field through its @JsonProperty name, and TypeEnum converts to
 * and from its text through @JsonValue and @JsonCreator. Each property has a getter, a setter and
 * a fluent method returning this, so values can be chained, e.g. new
 * JobClassDTO().name(n).type(TypeEnum.JAVA). Bean Validation annotations sit on the getters, and
 * equals, hashCode and toString cover every field except nodeId.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

public class JobClassDTO {
    @JsonProperty("name")
    private String name = null;

    /**
     * Each constant's text equals its own name, and that text is what appears in JSON.
     */
    public enum TypeEnum {
        JCL("JCL"),

        JCS("JCS"),

        JEC("JEC"),

        COBOL("COBOL"),

        JAVA("JAVA"),
        
        PYTHON("PYTHON"),
        
        SCRIPT("SCRIPT");

        private String value;

        TypeEnum(String value){
            this.value = value;
        }

        @Override
        @JsonValue
        public String toString(){
            return String.valueOf(value);
        }
        /**
         * Matches text exactly and case-sensitively against each constant's value, so "java"
         * yields null rather than JAVA; null text also yields null, since no value equals it.
         */
        @JsonCreator
        public static TypeEnum fromValue(String text){
         for(TypeEnum b : TypeEnum.values()){
          if(String.valueOf(b.value).equals(text)){
           return b;
          }
         }
         return null;
        }
    }


    @JsonProperty("type")
    private TypeEnum type = null;


    @JsonProperty("maxcputime")
    private Integer maxcputime = null;


    @JsonProperty("dynamicpartitition")
    private String dynamicpartitition = null;


    @JsonProperty("maxmemory")
    private Integer maxmemory = null;


    @JsonProperty("maxfile")
    private Integer maxfile = null;


    @JsonProperty("maxnetwork")
    private Integer maxnetwork = null;


    @JsonProperty("maxelapsedtime")
    private Integer maxelapsedtime = null;

    public JobClassDTO name(String name) {
        this.name = name;
        return this;
    }


    @NotNull

    @JsonProperty("name")
    public String getName(){
        return name;
    }
    public void setName(String name){
        this.name = name;
    }

    public JobClassDTO type(TypeEnum type) {
        this.type = type;
        return this;
    }


    @NotNull

    @JsonProperty("type")
    public TypeEnum getType(){
        return type;
    }
    public void setType(TypeEnum type){
        this.type = type;
    }

    public JobClassDTO maxcputime(Integer maxcputime) {
        this.maxcputime = maxcputime;
        return this;
    }


    @NotNull

    @JsonProperty("maxcputime")
    public Integer getMaxcputime(){
        return maxcputime;
    }
    public void setMaxcputime(Integer maxcputime){
        this.maxcputime = maxcputime;
    }

    public JobClassDTO dynamicpartitition(String dynamicpartitition) {
        this.dynamicpartitition = dynamicpartitition;
        return this;
    }


    @JsonProperty("dynamicpartitition")
    public String getDynamicpartitition(){
        return dynamicpartitition;
    }
    public void setDynamicpartitition(String dynamicpartitition){
        this.dynamicpartitition = dynamicpartitition;
    }

    public JobClassDTO maxmemory(Integer maxmemory) {
        this.maxmemory = maxmemory;
        return this;
    }



    @JsonProperty("maxmemory")
    @Min(0L) public Integer getMaxmemory(){
        return maxmemory;
    }
    public void setMaxmemory(Integer maxmemory){
        this.maxmemory = maxmemory;
    }

    public JobClassDTO maxfile(Integer maxfile) {
        this.maxfile = maxfile;
        return this;
    }



    @JsonProperty("maxfile")
    @Min(0L) public Integer getMaxfile(){
        return maxfile;
    }
    public void setMaxfile(Integer maxfile){
        this.maxfile = maxfile;
    }

    public JobClassDTO maxnetwork(Integer maxnetwork) {
        this.maxnetwork = maxnetwork;
        return this;
    }



    @JsonProperty("maxnetwork")
    @Min(0L) public Integer getMaxnetwork(){
        return maxnetwork;
    }
    public void setMaxnetwork(Integer maxnetwork){
        this.maxnetwork = maxnetwork;
    }

    public JobClassDTO maxelapsedtime(Integer maxelapsedtime) {
        this.maxelapsedtime = maxelapsedtime;
        return this;
    }



    @JsonProperty("maxelapsedtime")
    @Min(0L) public Integer getMaxelapsedtime(){
        return maxelapsedtime;
    }
    public void setMaxelapsedtime(Integer maxelapsedtime){
        this.maxelapsedtime = maxelapsedtime;
    }


    /**
     * Value equality over the eight fields declared before nodeId, so two instances that differ
     * only in nodeId compare equal. hashCode hashes the same eight fields, which keeps equal
     * objects on the same hash.
     */
    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        JobClassDTO jobClass = (JobClassDTO) o;
        return Objects.equals(this.name, jobClass.name) &&
                Objects.equals(this.type, jobClass.type) &&
                Objects.equals(this.maxcputime, jobClass.maxcputime) &&
                Objects.equals(this.dynamicpartitition, jobClass.dynamicpartitition) &&
                Objects.equals(this.maxmemory, jobClass.maxmemory) &&
                Objects.equals(this.maxfile, jobClass.maxfile) &&
                Objects.equals(this.maxnetwork, jobClass.maxnetwork) &&
                Objects.equals(this.maxelapsedtime, jobClass.maxelapsedtime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type, maxcputime, dynamicpartitition, maxmemory, maxfile, maxnetwork, maxelapsedtime);
    }


    /**
     * Builds a multi-line dump headed "class JobClass {" with one indented line per field; nodeId
     * is not printed.
     */
    @Override
    public String toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class JobClass {\n");

        sb.append("    name: ").append(toIndentedString(name)).append("\n");
        sb.append("    type: ").append(toIndentedString(type)).append("\n");
        sb.append("    maxcputime: ").append(toIndentedString(maxcputime)).append("\n");
        sb.append("    dynamicpartitition: ").append(toIndentedString(dynamicpartitition)).append("\n");
        sb.append("    maxmemory: ").append(toIndentedString(maxmemory)).append("\n");
        sb.append("    maxfile: ").append(toIndentedString(maxfile)).append("\n");
        sb.append("    maxnetwork: ").append(toIndentedString(maxnetwork)).append("\n");
        sb.append("    maxelapsedtime: ").append(toIndentedString(maxelapsedtime)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Declared after the other members and left out of equals, hashCode and toString, yet still
     * read and written by Jackson under "nodeId".
     */
    @JsonProperty("nodeId")
    private String nodeId = null;

    public String getNodeId() {
    	return nodeId;
    }
    
    public void setNodeId(String nodeId) {
    	this.nodeId = nodeId;
    }
    
    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        // A null value prints as the text null instead of throwing.
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }

}
