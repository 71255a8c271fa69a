/*
 * Carries one page of BlockedIpView entries, with total and filtered counts, the page count, page
 * size, current page and the keywords used.
 */
package com.zenmetor.ubiquitous.model;

import java.util.List;

public class IpAddressPage implements ConfigEntity {

    public List<BlockedIpView> ipAddresses;

    public long allIpAddressesCount;

    public long filteredIpAddressesCount;

    public long pageCount;

    public int pageSize;

    public long currentPage;

    public String keywords;
}
