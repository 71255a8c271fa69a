package com.zenmetor.ubiquitous.a.c;

/**
 * This class represents the page integer query parameter, which is a bit more forgiving than
 * {@link jakarta.ws.rs.QueryParam @QueryParam}.
 */
public class PageIntegeryQueryParam {
	private final int value;

	private PageIntegeryQueryParam(int value) {
		this.value = value;
	}

	/**
	 * @param string
	 * @return a PageIntegerQueryParam.
	 */
	public static PageIntegeryQueryParam valueOf(final String string) {
		final int[] state = SessionsHelper.getFlowFlags();
		try {
			int value = Integer.parseInt(string);
			if (state != null && value < 1) {
				value = 1;
			}
			return new PageIntegeryQueryParam(value);
		} catch (NumberFormatException e) {
			return new PageIntegeryQueryParam(1);
		}
	}

	/**
	 * @return the value at this page parameter.
	 */
	public int intValue() {
		return value;
	}
}
