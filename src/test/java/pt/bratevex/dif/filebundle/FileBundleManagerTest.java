/*
 * Exercises the file bundle manager on a bundle with a mandatory, validated Contract file and an
 * optional, unvalidated Photo file, inserted afresh by setUp for each test. The first test walks a
 * stored instance through upload, validation, invalidation, closing and reopening, checking the
 * computed instance state. The second builds a session-held RAM instance, edits its rows in memory
 * and persists them, checking that each persisted upload reaches the recording file bundle
 * interceptor.
 */
package pt.bratevex.dif.filebundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import pt.bratevex.dif.controller.objects.DIFContext;
import pt.bratevex.dif.conversation.RecordingConversationHooks;
import pt.bratevex.dif.dem.managers.impl.model.data.FileBundle;
import pt.bratevex.dif.dem.managers.impl.model.data.FileBundleFile;
import pt.bratevex.dif.dem.managers.impl.model.data.FileBundleInstance;
import pt.bratevex.dif.dem.managers.impl.model.data.FileBundleInstanceFile;
import pt.bratevex.dif.model.dataset.ChangeDescriptor;
import pt.bratevex.dif.model.dataset.DMLOperation;

public class FileBundleManagerTest {

	private FileBundle bundle;

	private FileBundleFile contract;

	private FileBundleManager manager;

	/**
	 * Inserts a file definition into the bundle and returns the row the insert gives back, whose
	 * ID the tests match against.
	 */
	private static FileBundleFile addFile(FileBundle bundle, String title, boolean mandatory, boolean validation) throws Exception {
		FileBundleFile file = new FileBundleFile();
		file.setFileBundle(bundle);
		file.setTitle(title);
		file.setIsMandatory(mandatory);
		file.setHasValidation(validation);
		return FileBundleFile.getDataSetInstance().insert(file);
	}

	/**
	 * Linear search for the instance row of a given bundle file by its ID; null when no row
	 * matches.
	 */
	private FileBundleInstanceFile row(List<FileBundleInstanceFile> rows, FileBundleFile file) {
		for (FileBundleInstanceFile row : rows) {
			if (row.getFileBundleFileId().equals(file.getId())) {
				return row;
			}
		}
		return null;
	}

	@Before
	public void setUp() throws Exception {
		manager = FileBundleManager.getInstance();
		bundle = new FileBundle();
		bundle.setTitle("Application");
		bundle.setAllowOtherFiles(false);
		bundle = FileBundle.getDataSetInstance().insert(bundle);
		contract = addFile(bundle, "Contract", true, true);
		addFile(bundle, "Photo", false, false);
		RecordingConversationHooks.uploads.clear();
	}

	@Test
	public void instanceFilesValidationAndState() throws Exception {
		FileBundleInstance instance = manager.createInstance(bundle.getId());
		FileBundleInstanceState state = manager.getInstanceState(instance.getId());
		// Two files, one mandatory, nothing uploaded yet, and one instance row per bundle file.
		assertEquals(Long.valueOf(2), state.getTotalFiles());
		assertEquals(Long.valueOf(1), state.getTotalMandatory());
		assertEquals(2, state.getInstanceFiles().size());
		assertEquals(Long.valueOf(0), state.getTotalUploadedFiles());

		FileBundleInstanceFile contractRow = row(state.getInstanceFiles(), contract);
		// With no document uploaded the contract cannot be validated, and the instance is not
		// valid while its mandatory file is unvalidated.
		assertFalse(manager.canValidate(contractRow));
		assertFalse(manager.isBundleInstanceValid(instance.getId()));

		contractRow.setDocumentId(11L);
		contractRow = FileBundleInstanceFile.getDataSetInstance().update(contractRow);
		state = manager.getInstanceState(instance);
		// After storing a document ID the contract counts as an uploaded mandatory file awaiting
		// validation.
		assertEquals(Long.valueOf(1), state.getTotalUploadedMandatoryFiles());
		assertEquals(Long.valueOf(1), state.getTotalPendingValidation());

		contractRow = manager.validate(contractRow, "ana", "B1", true);
		assertTrue(contractRow.isIsValid());
		assertEquals("ana", contractRow.getValidateUserId());
		assertTrue(manager.isBundleInstanceValid(instance.getId()));
		assertEquals(Long.valueOf(0), manager.getInstanceState(instance).getTotalPendingValidation());

		contractRow = manager.invalidate(contractRow, "rui", null, true);
		assertTrue(contractRow.isIsInvalid());
		// Invalidating the only mandatory file makes the whole instance invalid again.
		assertFalse(manager.isBundleInstanceValid(instance.getId()));

		instance = manager.close(instance, true);
		assertFalse(manager.isBundleInstanceOpen(instance.getId()));
		// Closing blocks validation of the instance's files; reopening restores it.
		assertFalse(manager.canValidate(contractRow));
		manager.reopen(instance, true);
		assertTrue(manager.isBundleInstanceOpen(instance.getId()));
		assertTrue(manager.canValidate(contractRow));

		// An unknown ID yields a state reporting that it does not exist, with no exception.
		assertFalse(manager.getInstanceState(-1L).exists());
	}

	@Test
	public void ramInstancePersistsItsChangesAndReportsUploads() throws Exception {
		DIFContext context = new DIFContext();
		FileBundleRAMInstance ram = manager.getOrCreateRAMInstance(context.getSession(), "upload", bundle.getId(), null, false);
		// The RAM instance has its own identifier form and is kept in the session under the given
		// key, its underlying instance not yet persisted.
		assertTrue(manager.isFileBundleInstanceRAMIdentifier(ram.getId()));
		assertEquals(ram, manager.getRAMInstance(context.getSession(), "upload"));
		assertNull(ram.getFileBundleInstance().getId());

		List<FileBundleInstanceFile> rows = ram.getFiles().query().asList();
		assertEquals(2, rows.size());
		FileBundleInstanceFile contractRow = row(rows, contract);
		contractRow.setDocumentId(21L);
		ram.getFiles().update(contractRow);
		// Rows of an unsaved instance stay pending inserts even after being updated.
		for (ChangeDescriptor<FileBundleInstanceFile> change : ram.getFiles().getChanges().values()) {
			assertEquals(DMLOperation.INSERT, change.getOperation());
		}

		ram.persistChanges(context);
		Long instanceID = ram.getFileBundleInstance().getId();
		// Persisting assigns the instance an ID, reports the uploaded document to the interceptor
		// and clears pending changes.
		assertEquals(List.of(21L), RecordingConversationHooks.uploads);
		assertEquals(2, manager.getInstanceState(instanceID).getInstanceFiles().size());
		assertTrue(ram.getFiles().getChanges().isEmpty());

		contractRow = row(ram.getFiles().query().asList(), contract);
		contractRow.setDocumentId(22L);
		ram.getFiles().update(contractRow);
		ram.persistChanges(context);
		// A later edit persisted on the same RAM instance reports its new document too, and the
		// stored row is updated.
		assertEquals(List.of(21L, 22L), RecordingConversationHooks.uploads);
		assertEquals(Long.valueOf(22), row(manager.getInstanceState(instanceID).getInstanceFiles(), contract).getDocumentId());
	}
}
