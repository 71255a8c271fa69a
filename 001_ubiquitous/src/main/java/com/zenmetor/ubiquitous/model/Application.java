/*
 * Holds one application's configuration as public fields: the validated id and API key, the
 * request timeout, the RADIUS attribute used for the client IP, and display data such as name,
 * type, icon, domain and documentation. Field checks belong to ApplicationBaseGroup and the
 * class-level ValidApplication check to ApplicationCreateGroup, so the caller chooses which set
 * runs. The static initializer fills the two default attribute-name constants once, at class load.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zenmetor.ubiquitous.api.model.constraints.ValidName;
import com.zenmetor.ubiquitous.api.model.constraints.ValidApplication;
import com.zenmetor.ubiquitous.api.model.group.ApplicationBaseGroup;
import com.zenmetor.ubiquitous.api.model.group.ApplicationCreateGroup;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

@ValidApplication(groups = ApplicationCreateGroup.class)
public class Application implements ConfigEntity {
	public static final String DEFAULT_RADIUS_ATTRIBUTE_NAME;
	public static final String DEFAULT_RADIUS_ATTRIBUTE_NAME_PALOALTO;

	/**
	 * Sixty seconds, which lies inside the 5 to 300 second range enforced on requestTimeout below.
	 */
	public static final int DEFAULT_REQUEST_TIMEOUT = 60;

	@NotNull(message = "Id is required", groups = ApplicationBaseGroup.class)
	@Pattern(regexp = "[0-9a-f]{40}", message = "Id is invalid", groups = ApplicationBaseGroup.class)
	public String id;

	/**
	 * Exactly 64 ASCII letters or digits; 63 or 65 characters fail.
	 */
	@NotNull(message = "API key is required", groups = ApplicationBaseGroup.class)
	@Pattern(regexp = "[0-9A-Za-z]{64}", message = "API key is invalid", groups = ApplicationBaseGroup.class)
	public String apiKey;

	/**
	 * Both bounds are inclusive: 5 and 300 pass, while 4 and 301 fail.
	 */
	@NotNull(message = "Request timeout is required", groups = ApplicationBaseGroup.class)
	@Min(value = 5, message = "The request timeout should not be less than 5 seconds", groups = ApplicationBaseGroup.class)
	@Max(value = 300, message = "The request timeout should not be greater than 300 seconds", groups = ApplicationBaseGroup.class)
	public Integer requestTimeout;

	@ValidName(message = "IP Address RADIUS Attribute Name is not a valid attribute", groups = ApplicationBaseGroup.class)
	public String radiusIpAddressAttributeName;

	public String name;
	public String type;
	public String typeDisplayName;

	/**
	 * With no include value, Jackson always writes this property, even as null, overriding a
	 * non-null inclusion rule set elsewhere.
	 */
	@JsonInclude
	public String typeIconImage;

	public Identity domain;

	public String docUrl;
	public String docMessage;

	// XOR-decodes the length-prefixed chunks of the encoded text into the attribute name constants
	static {
		// Exactly two names are produced. Each chunk's length comes from the character just before
		// it, except the first chunk, whose length is fixed at 18.
		String[] decoded = new String[2];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		int chunkLength = 18;
		// Starting at -1 lets the increment at the top of each pass skip the length character, so
		// the first chunk begins at offset 0.
		int offset = -1;
		while(true) {
			offset++;
			char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
			int index = 0;
			do {
				int key;
				// The key cycles through seven values by character position and restarts with each
				// chunk.
				switch(index % 7) {
					case 0:
						key = 43;
						break;
					case 1:
						key = 31;
						break;
					case 2:
						key = 68;
						break;
					case 3:
						key = 11;
						break;
					case 4:
						key = 49;
						break;
					case 5:
						key = 107;
						break;
					default:
						key = 29;
						break;
				}
				chars[index] = (char) (chars[index] ^ (48 ^ key));
				index++;
			} while(index < chars.length);
			decoded[count++] = new String(chars).intern();
			// After a chunk, offset lands on the next length character. Once offset reaches the
			// end of the text, the loop stops.
			if((offset += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(offset);
				continue;
			}
			break;
		}
		DEFAULT_RADIUS_ATTRIBUTE_NAME = decoded[0];
		DEFAULT_RADIUS_ATTRIBUTE_NAME_PALOALTO = decoded[1];
	}
}
