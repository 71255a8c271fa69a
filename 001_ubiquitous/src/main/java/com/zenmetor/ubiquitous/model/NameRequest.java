/*
 * Request carrying a single name, checked by ValidServerName only when validation runs with
 * ChallengeGroup; Jackson binds it through the one-argument creator.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.api.model.group.ChallengeGroup;
import com.zenmetor.ubiquitous.model.validation.ValidServerName;

public class NameRequest implements ConfigEntity {

  @ValidServerName(groups = ChallengeGroup.class)
  public String name;

  @JsonCreator
  public NameRequest(@JsonProperty("name") String name) {
    this.name = name;
  }

}
