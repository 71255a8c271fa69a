package com.zenmetor.ubiquitous.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.UnmarshalException;
import jakarta.xml.bind.Unmarshaller;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import org.junit.jupiter.api.Test;

class UbiquitousConfigTest {

  private static final Settings SETTINGS =
      new Settings(new AdminPanel(List.of(), new BinaryValue("admin-key")), null, null, null, null, null, "UTC");

  private static LdapDirectory ldap(String id, String name, String password) {
    return new LdapDirectory(id, name, DirectoryType.GENERIC,
        new HostConfiguration("ldap.example", 389, new NoCertificates()),
        new SearchConfiguration(new SimpleCredentials("cn=reader", new BinaryValue(password)), "dc=example", "uid", ""));
  }

  @Test
  void directoriesAreAddedReplacedByIdentityRemovedAndFoundByName() {
    LdapDirectory corporate = ldap("1", "Corporate", "pw");
    ClientConfig radius = new ClientConfig("2", "Radius", "radius.example", 1812, new UdpTransport(),
        new BinaryValue("secret"), false, false);
    UbiquitousConfig config = new UbiquitousConfig(SETTINGS, null, List.of(corporate), List.of());

    UbiquitousConfig added = config.withDirectory(radius);
    assertEquals(List.of(corporate, radius), added.getDirectories());

    LdapDirectory renamed = ldap("1", "Renamed", "pw");
    UbiquitousConfig replaced = added.withDirectory(renamed);
    assertEquals(2, replaced.getDirectories().size());
    assertSame(renamed, replaced.getDirectories().get(0));
    assertEquals(Optional.of(renamed), replaced.findDirectory("Renamed"));
    assertTrue(replaced.findDirectory("Corporate").isEmpty());

    UbiquitousConfig removed = replaced.withoutDirectory(radius);
    assertEquals(List.of(renamed), removed.getDirectories());
    assertEquals(List.of(corporate), config.getDirectories());
  }

  @Test
  void secretsAreWrittenEncryptedWithTheKeyAndReadBackOnlyWithIt() throws Exception {
    LdapDirectory primary = ldap("1b9d6bcd-bbfd-4b2d-9b5d-ab8dfbbd4bed", "Primary", "bind-password");
    LdapDirectory backup = ldap("2c9d6bcd-bbfd-4b2d-9b5d-ab8dfbbd4bed", "Backup", "bind-password");
    UbiquitousConfig config = new UbiquitousConfig(SETTINGS, new LoginTcConfig("api.example", new BinaryValue("api-key")),
        List.of(primary, backup, new FallbackDirectory("3c9d6bcd-bbfd-4b2d-9b5d-ab8dfbbd4bed", "Both", primary, backup)), List.of());
    byte[] key = new byte[32];
    Arrays.fill(key, (byte) 7);

    Schema schema = SchemaFactory.newDefaultInstance().newSchema(getClass().getClassLoader().getResource("ubiquitous.xsd"));
    JAXBContext context = JAXBContext.newInstance(UbiquitousConfig.class);
    Marshaller marshaller = context.createMarshaller();
    marshaller.setAdapter(ApiKeyAdapter.class, new EncryptedAdapter(bytes -> Arrays.fill(bytes, (byte) 1), key));
    marshaller.setSchema(schema);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    marshaller.marshal(config, out);
    String xml = out.toString(StandardCharsets.UTF_8);
    assertFalse(xml.contains("api-key") || xml.contains("bind-password") || xml.contains("admin-key"));

    Unmarshaller unmarshaller = context.createUnmarshaller();
    unmarshaller.setEventHandler(new LenientEventHandler());
    unmarshaller.setSchema(schema);
    unmarshaller.setAdapter(ApiKeyAdapter.class, new EncryptedAdapter(bytes -> {}, key));
    UbiquitousConfig read = (UbiquitousConfig) unmarshaller.unmarshal(new ByteArrayInputStream(out.toByteArray()));
    assertEquals("api-key", read.getLoginTc().orElseThrow().getApiKey().asString());
    assertEquals(primary.getSearchConfiguration(), ((LdapDirectory) read.findDirectory("Primary").orElseThrow()).getSearchConfiguration());
    FallbackDirectory both = (FallbackDirectory) read.findDirectory("Both").orElseThrow();
    assertSame(read.findDirectory("Backup").orElseThrow(), both.getBackup());

    unmarshaller.setAdapter(ApiKeyAdapter.class, new EncryptedAdapter(bytes -> {}, new byte[32]));
    assertThrows(UnmarshalException.class, () -> unmarshaller.unmarshal(new ByteArrayInputStream(out.toByteArray())));
  }

  @Test
  void headerUserAttributeIsReadFromTheFileAndKeptWhenTheClientIsCopied() throws Exception {
    String xml = "<client><normalizeUsernames>false</normalizeUsernames><sendMessageAuthenticator>false</sendMessageAuthenticator>"
        + "<headerSettings><userAttributeName>User-Name</userAttributeName></headerSettings></client>";
    RadiusClient2 client = JAXBContext.newInstance(RadiusClient2.class).createUnmarshaller()
        .unmarshal(new StreamSource(new StringReader(xml)), RadiusClient2.class).getValue();
    assertEquals("User-Name", client.withLimitProxyState(true).getHeaderSettings().getUserAttributeName());
    assertNull(new RadiusClient2(List.of(), null, null, null, false, null, false, null, null, null, List.of())
        .getHeaderSettings().getUserAttributeName());
  }
}
