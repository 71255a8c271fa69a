package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.api.model.constraints.ValidServerList;
import com.zenmetor.ubiquitous.model.NtpSettingsView;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class ServerListValidator implements ConstraintValidator<ValidServerList, NtpSettingsView> {
    private static final String[] messages;

    // Decodes the packed strings: each segment is preceded by its length and
    // XOR-masked.
    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char segmentLength = '\u0007';
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 72;
                        break;
                    case 1:
                        mask = 84;
                        break;
                    case 2:
                        mask = 106;
                        break;
                    case 3:
                        mask = 118;
                        break;
                    case 4:
                        mask = 43;
                        break;
                    case 5:
                        mask = 113;
                        break;
                    default:
                        mask = 31;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (15 ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += segmentLength) < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            break;
        }
        messages = decoded;
    }

    @Override
    @SuppressWarnings("null")
    public boolean isValid(NtpSettingsView settings, ConstraintValidatorContext context) {
        // First check if NTP is enabled
        if (settings.enabled) {
            // If NTP is enabled, then at least one server must be present.
            if (settings.servers.size() == 0) {
                context.disableDefaultConstraintViolation();
                context.buildConstraintViolationWithTemplate(messages[1]).addPropertyNode(messages[0]).addConstraintViolation();
                return false;
            }
        }
        return true;
    }
}
