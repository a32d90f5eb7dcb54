/*
 * Loads, saves and deletes test data profiles as JSON files in the workspace and ties them to the
 * UI. Loading reads each matching file, drops unreadable ones, sorts by name and cuts the list to
 * the license's limit. Create, update and delete write or remove the file first and then fire the
 * matching event, so listening views reload after the change is on disk. The manager also opens
 * the editor panel and drives CSV generation by asking for a row count and a destination before
 * starting a job.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.internal.testdatagenerator.model.TestDataProfile;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.google.common.collect.Lists;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class TestDataProfileManager {
  /**
   * Single shared instance; the constructor is private.
   */
  public static final TestDataProfileManager INSTANCE = new TestDataProfileManager();

  private WorkspaceManager workspace = WorkspaceManager.instance;
  private EventService eventBus = EventService.instance;
  private JsonMapper jsonMapper = JsonMapper.INSTANCE;

  private TestDataProfileManager() {}

  public List<TestDataProfile> loadProfiles() {
    var files = workspace.listMatchingFiles(workspace.getTestDataProfilesDir(), "testdata-profile-*.json");

    // A file that fails to parse becomes null in readProfile and is filtered out here, so one bad
    // file does not stop the rest from loading.
    var profiles = files.stream().map(this::readProfile)
            .filter(Objects::nonNull)
            .sorted((p, q) -> TypeUtils.compare(p.getName(), q.getName())).collect(Collectors.toList());

    return limitToLicense(profiles);
  }

  private List<TestDataProfile> limitToLicense(List<TestDataProfile> list) {
    // With no license loaded the list is returned unchanged.
    if (LicenseService.instance.loadLicense() == null) return list;

    int numEnvironments = LicenseGuard.instance.getMaxTestDataGenerators();

    // A limit of zero empties the list; otherwise the first partition keeps the first
    // numEnvironments profiles in name order, e.g. a limit of 3 over 5 profiles keeps 3. An empty
    // list must be caught here, since partitioning it yields no first element.
    if (numEnvironments == 0 || list.isEmpty()) {
      list.clear();
    } else {
      list = Lists.partition(list, numEnvironments).get(0);
    }

    return list;
  }

  private TestDataProfile readProfile(String path) {
    try {
      // An empty readFile result also becomes null, treated like a failed read.
      return jsonMapper.readFile(new File(path), TestDataProfile.class).orElseGet(() -> null);
    } catch (Exception e) {
      AppLogger.instance.logError("Error while reading faker profile", e);
      return null;
    }
  }

  // ------------------------------------------------------------------------
  // UI integration
  // ------------------------------------------------------------------------

  public void openEditor(TestDataProfile profile) {
    if (profile == null) {
      return;
    }

    new DataEditorPanel(UiUtils.getModalShell(), profile).open();
  }

  public void openNewEditor() {
    // The generator limit is checked before an empty editor opens.
    LicenseGuard.instance.requireTestDataGeneratorsWithinLimit();
    new DataEditorPanel(UiUtils.getModalShell(), null).open();
  }

  public void create(TestDataProfile profile) {
    // Id and creation time are assigned before writing, so the saved file carries them.
    profile.setId(UiUtils.timestamp());
    profile.setCreatedAt(ZonedDateTime.now());
    workspace.writeJson(workspace.getTestDataProfileFile(profile), profile);
    eventBus.fire(EventType.TestDataProfile_Added, profile);
  }

  public void update(TestDataProfile profile) {
    workspace.writeJson(workspace.getTestDataProfileFile(profile), profile);
    eventBus.fire(EventType.TestDataProfile_Updated, profile);
  }

  public void delete(TestDataProfile profile) {
    // A null profile or a declined confirmation leaves the file in place and fires no event.
    if (profile == null || !UiUtils.askQuestion("Delete Test Data Generator " + profile.getName(),
            "Are you sure you want to delete the Test Data Generator [" + profile.getName() + "]?")) {
      return;
    }

    workspace.deleteFile(workspace.getTestDataProfileFile(profile));

    eventBus.fire(EventType.TestDataProfile_Deleted, profile);
  }

  public void generateCsv(TestDataProfile profile) {
    if (profile == null) return;

    // Input that parseIntOrZero turns into zero, or a negative count, ends the method below.
    int rows = Dtils.parseIntOrZero(
            UiUtils.askInput("How many rows?", "How many records you want to generate?"));

    if (rows <= 0) return;

    // The record limit is checked once a positive count is known and before the save dialog opens.
    LicenseGuard.instance.requireTestDataRecordsWithinLimit(rows);

    var fileName = Dtils.firstNotBlank(profile.getName(), "test-data") + "-"
            + Dtils.firstNotNull(profile.getName(), "") + ".csv";
    String dest = UiUtils.chooseSaveFile(fileName, "csv");

    // A blank destination stops here without starting a job.
    if (StringUtils.isBlank(dest)) return;

    UiUtils.runJob(new TestDataGenerationJob(profile, dest, rows));
  }

  public void duplicate(TestDataProfile profile) {
    // The deep clone keeps edits to the copy away from the original; create then gives it a new id
    // and timestamp and saves it before the editor opens.
    var copy = jsonMapper.deepClone(profile);
    copy.setName("Copy of " + profile.getName());
    create(copy);
    openEditor(copy);
  }
}
