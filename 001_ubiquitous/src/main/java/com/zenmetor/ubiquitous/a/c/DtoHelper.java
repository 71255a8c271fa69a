package com.zenmetor.ubiquitous.a.c;

import com.zenmetor.ubiquitous.model.ConfigEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

/**
 * This class has DTO utility functions.
 */
public class DtoHelper {
	private final static String nameFormat;

	static {
		// The format is stored encoded and decoded once on class load
		final char[] chars = "".toCharArray();
		int index = 0;
		do {
			final int key;
			switch (index % 7) {
				case 0:
					key = 126;
					break;
				case 1:
					key = 15;
					break;
				case 2:
					key = 77;
					break;
				case 3:
					key = 115;
					break;
				case 4:
					key = 47;
					break;
				case 5:
					key = 115;
					break;
				default:
					key = 88;
					break;
			}
			chars[index] = (char) (chars[index] ^ (39 ^ key));
			index++;
		} while (index < chars.length);
		nameFormat = new String(chars).intern();
	}

	/**
	 * @param prefix
	 * @param entity
	 * @return A list of fields that can be accessed via the {@link ConfigEntity} object, including nested.
	 */
	public static Set<String> getNestedFields(final String prefix, final ConfigEntity entity) {
		final Set<String> fields = new HashSet<>();
		final int[] state = SessionsHelper.getFlowFlags();
		for (final Field field : entity.getClass().getFields()) {
			if (state == null) {
				fields.add(prefix);
				break;
			}
			if (Modifier.isPublic(field.getModifiers())) {
				final String name = prefix == null ? field.getName() : String.format(nameFormat, prefix, field.getName());
				fields.add(name);

				if (ConfigEntity.class.isAssignableFrom(field.getType())) {
					try {
						final ConfigEntity nested = (ConfigEntity) field.get(entity);
						if (nested != null) {
							fields.addAll(getNestedFields(name, nested));
						}
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		return fields;
	}

	/**
	 * @see #getNestedFields(String, ConfigEntity)
	 */
	public static Set<String> getNestedFields(final ConfigEntity entity) {
		return getNestedFields(null, entity);
	}
}
