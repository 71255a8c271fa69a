package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.api.config.constraints.ValidName;
import com.zenmetor.ubiquitous.api.config.groups.UpdateGroup2;

public class ResourceName implements ApiModel {

  @ValidName(groups = UpdateGroup2.class)
  public String name;

  @JsonCreator
  public ResourceName(@JsonProperty("name") String name) {
    this.name = name;
  }

}
