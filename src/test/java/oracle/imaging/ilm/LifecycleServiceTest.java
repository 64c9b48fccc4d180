/*
 * Checks the lifecycle service of an administrator login against the connection "Local". That
 * connection lists exactly one volume, "Media:SG", which is also its default, and it has no
 * retention policies. Asking for volumes of an unknown connection fails with TCM-00026.
 */
package oracle.imaging.ilm;

import static oracle.imaging.application.Definitions.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import oracle.imaging.LifecycleService;
import oracle.imaging.NameId;
import oracle.imaging.Volume;
import oracle.imaging.application.Definitions;

import org.junit.jupiter.api.Test;

public class LifecycleServiceTest
{
  /** The storage of the file-system connection: its one volume, which is the default, and no retention policies. */
  @Test
  public void listsTheVolumesOfARepositoryConnection() throws Exception
  {
    LifecycleService lifecycle = Definitions.admin().getLifecycleService();
    NameId local = new NameId("Local");
    assertEquals(List.of("Media:SG"), lifecycle.listVolumes(local).stream().map(Volume::getName).collect(Collectors.toList()));
    assertEquals("Media:SG", lifecycle.getDefaultVolume(local).getName());
    // No retention policies come back as null, not as an empty list.
    assertNull(lifecycle.listRetentionPolicies(local));
    assertEquals("TCM-00026", code(() -> lifecycle.listVolumes(new NameId("Elsewhere"))));
  }
}
