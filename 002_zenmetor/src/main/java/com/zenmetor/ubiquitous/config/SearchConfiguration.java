/*
 * Settings for a directory search, read from a search element: how to bind, the base DN, the
 * username attribute and a filter. The bind element is converted by BindMethodAdapter.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "search")
@XmlAccessorType(XmlAccessType.NONE)
public class SearchConfiguration {
	
	@XmlElement(name = "bind")
	@XmlJavaTypeAdapter(BindMethodAdapter.class)
	private final BindMethod bind;
	
	@XmlElement(name = "baseDn")
	private final String baseDn;
	
	@XmlElement(name = "usernameAttribute")
	private final String usernameAttribute;
	
	@XmlElement(name = "filter")
	private final String filter;
	
	/**
	 * For JAXB; any field whose element is absent stays null.
	 */
	private SearchConfiguration() {
		this.bind = null;
		this.baseDn = null;
		this.usernameAttribute = null;
		this.filter = null;
	}
	
	/**
	 * No validation is done here, so any argument may be null, and equals handles that case.
	 */
	public SearchConfiguration(BindMethod bind, String baseDn, String usernameAttribute, String filter) {
		this.bind = bind;
		this.baseDn = baseDn;
		this.usernameAttribute = usernameAttribute;
		this.filter = filter;
	}
	
	public BindMethod getBind() {
		return bind;
	}
	
	public String getBaseDn() {
		return baseDn;
	}
	
	public String getUsernameAttribute() {
		return usernameAttribute;
	}
	
	public String getFilter() {
		return filter;
	}
	
	@Override
	public boolean equals(Object object) {
		if (object == this) {
			return true;
		} else if (!(object instanceof SearchConfiguration)) {
			return false;
		}
		final SearchConfiguration that = (SearchConfiguration) object;
		// Each field is compared null-safely: two nulls match, and null against a value doesn't.
		// For example, instances differing only in filter, one null and one "(uid=x)", are
		// unequal.
		return (this.bind == null ? that.getBind() == null : this.bind.equals(that.getBind()))
			&& (this.baseDn == null ? that.getBaseDn() == null : this.baseDn.equals(that.getBaseDn()))
			&& (this.usernameAttribute == null ? that.getUsernameAttribute() == null : this.usernameAttribute.equals(that.getUsernameAttribute()))
			&& (this.filter == null ? that.getFilter() == null : this.filter.equals(that.getFilter()));
	}
}
