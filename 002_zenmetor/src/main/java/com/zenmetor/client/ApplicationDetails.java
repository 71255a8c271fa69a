/*
 * Immutable value object describing an application: its identifier, name, type and that type's
 * display form, the owning domain's identifier and name, and a documentation link and message.
 * Jackson builds instances through the annotated constructor, because the final fields cannot be
 * set after construction. It writes them back out through the getters, so the JSON property names
 * are the same when reading and writing.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ApplicationDetails {

    @JsonProperty
    private final String id;

    @JsonProperty
    private final String name;

    @JsonProperty
    private final String type;

    @JsonProperty
    private final String typeDisplayString;

    @JsonProperty
    private final String domainId;

    @JsonProperty
    private final String domainName;

    @JsonProperty
    private final String docUrl;

    @JsonProperty
    private final String docMessage;

    /**
     * Each parameter is bound by its explicit JSON name. Under default Jackson settings a property
     * missing from the input arrives as null, and no value is checked or defaulted here.
     */
    @JsonCreator
    public ApplicationDetails(@JsonProperty("id") final String id,
                              @JsonProperty("name") final String name,
                              @JsonProperty("type") final String type,
                              @JsonProperty("typeDisplayString") final String typeDisplayString,
                              @JsonProperty("domainId") final String domainId,
                              @JsonProperty("domainName") final String domainName,
                              @JsonProperty("docUrl") final String docUrl,
                              @JsonProperty("docMessage") final String docMessage) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.typeDisplayString = typeDisplayString;
        this.domainId = domainId;
        this.domainName = domainName;
        this.docUrl = docUrl;
        this.docMessage = docMessage;
    }

    @JsonGetter("id")
    public String getId() {
        return id;
    }

    @JsonGetter("name")
    public String getName() {
        return name;
    }

    @JsonGetter("type")
    public String getType() {
        return type;
    }

    @JsonGetter("typeDisplayString")
    public String getTypeDisplayString() {
        return typeDisplayString;
    }

    @JsonGetter("domainId")
    public String getDomainId() {
        return domainId;
    }

    @JsonGetter("domainName")
    public String getDomainName() {
        return domainName;
    }

    @JsonGetter("docUrl")
    public String getDocUrl() {
        return docUrl;
    }

    @JsonGetter("docMessage")
    public String getDocMessage() {
        return docMessage;
    }
}
