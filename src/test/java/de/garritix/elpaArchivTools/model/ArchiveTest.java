/*
 * JUnit tests that create a fresh archive with password "geheim" in a temporary folder before each
 * test and close it afterwards. They cover the directory layout, refusal of incomplete archives,
 * reuse of accounts, employees and folders, encrypted storage and checksum checking of documents,
 * and password changes. Tests that close and reopen mid-way reassign the archive field, which the
 * @After method then closes.
 */
package de.garritix.elpaArchivTools.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.garritix.elpaArchivTools.exceptions.WrongChecksumException;
import de.garritix.elpaArchivTools.persistence.PersistenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiveTest {

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	private String archivePath;
	private Archive archive;

	@Before
	public void createArchive() throws Exception {
		// The directory does not exist yet; createNewArchive creates it.
		archivePath = new File(temporaryFolder.getRoot(), "archiv").getPath();
		archive = Archive.createNewArchive(archivePath, "geheim");
	}

	@After
	public void closeArchive() {
		archive.close();
	}

	/**
	 * Example: addAccount("Z1", 1000, 3000) creates keys dated 1000 and 3000 named
	 * "schluessel1000" and "schluessel3000". Repeated dates collapse to one map entry.
	 */
	private Account addAccount(String zugangsnr, long... keyDates) throws SQLException {
		Map<Date, String> keys = new HashMap<>();
		for (long keyDate : keyDates) {
			keys.put(new Date(keyDate), "schluessel" + keyDate);
		}
		return archive.addAccount("Firma", zugangsnr, keys);
	}

	@Test
	public void createdArchiveOpensOnlyWithItsPassword() throws Exception {
		Path basePath = new File(archivePath).toPath();
		// A new archive holds a "files" directory and the H2 database file index.mv.db.
		assertTrue(Files.isDirectory(basePath.resolve("files")));
		assertTrue(Files.isRegularFile(basePath.resolve("index.mv.db")));
		archive.close();

		archive = Archive.openArchive(archivePath, "geheim");
		assertTrue(archive.getAccounts().isEmpty());
		archive.close();
		// A wrong password is rejected by the index database as an SQLException.
		assertThrows(SQLException.class, () -> Archive.openArchive(archivePath, "falsch"));
	}

	@Test
	public void openArchiveRefusesIncompleteArchives() throws Exception {
		IOException missing = assertThrows(IOException.class,
				() -> Archive.openArchive(temporaryFolder.getRoot() + "/fehlt", "geheim"));
		assertTrue(missing.getMessage().startsWith("Der Pfad zum Archiv existiert nicht"));
		IOException noIndex = assertThrows(IOException.class,
				() -> Archive.openArchive(temporaryFolder.newFolder().getPath(), "geheim"));
		assertTrue(noIndex.getMessage().startsWith("Es ist keine Indexdatenbank"));
		archive.close();
		// Deleting "files" succeeds because no document has been added yet; Files.delete fails on
		// a directory that is not empty.
		Files.delete(new File(archivePath, "files").toPath());
		IOException noFiles = assertThrows(IOException.class, () -> Archive.openArchive(archivePath, "geheim"));
		assertTrue(noFiles.getMessage().startsWith("Es wurde kein Dateiverzeichnis"));
	}

	@Test
	public void addAccountKeepsKeysAndFindsNewest() throws Exception {
		// The dates are out of order to show that the newest key is chosen by date, not by
		// insertion order.
		Account account = addAccount("Z1", 1000, 3000, 2000);
		assertEquals("schluessel3000", account.getNewestFileEncryptionKey().getKey());

		Map<Date, String> keys = new HashMap<>();
		keys.put(new Date(1000), "anders");
		keys.put(new Date(4000), "schluessel4000");
		// Re-adding Z1 renames the account and adds only the 4000 key. The sorted list below has
		// no "anders", so the existing date-1000 key is kept.
		archive.addAccount("Neue Firma", "Z1", keys);
		addAccount("Z2", 500);
		assertEquals("Neue Firma", archive.getAccounts().get(0).getName());
		List<String> keyStrings = new ArrayList<>(archive.getFileEncryptionKeyStringList());
		Collections.sort(keyStrings);
		// The strings sort as text, so "schluessel500" comes after "schluessel4000" because '5' is
		// greater than '4'.
		assertEquals("[schluessel1000, schluessel2000, schluessel3000, schluessel4000, schluessel500]", keyStrings.toString());
	}

	@Test
	public void addEmployeeIsUniquePerAccount() throws Exception {
		Account account = addAccount("Z1", 1000);
		Employee employee = archive.addEmployee("Max", "P1", account);
		Employee renamed = archive.addEmployee("Max Muster", "P1", account);
		// The same personalnr under the same account returns the same row with the new name, while
		// under another account it creates a new employee.
		assertEquals(employee.getId(), renamed.getId());
		assertEquals("Max Muster (P1)", renamed.toString());
		assertNotEquals(employee.getId(), archive.addEmployee("Max", "P1", addAccount("Z2", 1000)).getId());
	}

	@Test
	public void addSubFolderIsUniquePerParentAndEmployee() throws Exception {
		Account account = addAccount("Z1", 1000);
		Employee employee = archive.addEmployee("Max", "P1", account);
		Folder root = archive.addFolder(employee, "Verträge");
		// Repeating a folder name for the same employee, or the same name under the same parent,
		// returns the existing folder.
		assertEquals(root.getId(), archive.addFolder(employee, "Verträge").getId());
		Folder sub = archive.addSubFolder(employee, "2024", root);
		assertEquals(sub.getId(), archive.addSubFolder(employee, "2024", root).getId());
		Employee other = archive.addEmployee("Erika", "P2", account);
		assertNotEquals(sub.getId(), archive.addSubFolder(other, "2024", archive.addFolder(other, "Verträge")).getId());
	}

	@Test
	public void storedDocumentsAreEncryptedAndReachedThroughTheTree() throws Exception {
		Account account = addAccount("Z1", 1000, 2000);
		Employee employee = archive.addEmployee("Max", "P1", account);
		Folder folder = archive.addSubFolder(employee, "2024", archive.addFolder(employee, "Verträge"));
		byte[] content = "Arbeitsvertrag von Max".getBytes(StandardCharsets.UTF_8);
		Document document = archive.addDocument("Vertrag", folder, content, "txt", account);

		File file = new File(archivePath, "files/" + document.getRealFileName());
		// The file name starts with the account and employee numbers.
		assertEquals("Z1/P1", document.getRealFileName().substring(0, 5));
		assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("Max"));
		// With keys dated 1000 and 2000, the document uses the newest, 2000.
		assertEquals("schluessel2000", document.getFileEncryptionKey().getKey());
		archive.close();

		archive = Archive.openArchive(archivePath, "geheim");
		List<String> labels = new ArrayList<>(Collections.singletonList(new TreeRootNode().toString()));
		for (Account storedAccount : archive.getAccounts()) {
			for (Employee storedEmployee : storedAccount.getEmployees()) {
				// getRootFolder lists only top-level folders, which is why the label shows
				// "[Verträge]" while the document sits in the subfolder "2024".
				labels.add(storedAccount + " / " + storedEmployee + " / " + storedEmployee.getRootFolder());
				for (Folder storedFolder : storedEmployee.getFolder()) {
					for (Document storedDocument : storedFolder.getDocuments()) {
						labels.add(storedFolder + " / " + storedDocument);
						assertArrayEquals(content, archive.getDocumentFileUnencrypted(storedDocument, storedAccount));
					}
				}
			}
		}
		assertEquals("[Mitarbeiter, Firma (Z1) / Max (P1) / [Verträge], 2024 / Vertrag]", labels.toString());

		// Identical content gives different file bytes because every encryption draws a new random
		// salt and IV.
		Document copy = archive.addDocument("Kopie", folder, content, "txt", account);
		assertFalse(Arrays.equals(Files.readAllBytes(file.toPath()),
				Files.readAllBytes(new File(archivePath, "files/" + copy.getRealFileName()).toPath())));

		// Overwriting the file with 3 bytes is reported as WrongChecksumException, not as a
		// decryption error.
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		assertThrows(WrongChecksumException.class, () -> archive.getDocumentFileUnencrypted(document, account));
	}

	@Test
	public void changedPasswordOpensArchive() throws Exception {
		addAccount("Z1", 1000);
		// Each change needs the current password, and passwords with spaces are accepted.
		archive.changePassword("geheim", "geheim wort");
		archive.changePassword("geheim wort", "neu");
		archive.changePassword("neu", "mit leer zeichen");
		assertEquals(1, archive.getAccounts().size());
		archive.close();
		assertThrows(SQLException.class, () -> Archive.openArchive(archivePath, "neu"));
		archive = Archive.openArchive(archivePath, "mit leer zeichen");
		assertEquals(1, archive.getAccounts().size());

		// This PersistenceManager uses a database named index relative to the working directory,
		// outside the temporary folder, which is why the finally block deletes index.mv.db there.
		PersistenceManager pm = new PersistenceManager("index", "user", "elpaaltview alt", true);
		try {
			pm.changePassword("neu", "elpaaltview", "elpaneuview");
		} finally {
			pm.close();
			// Runs even if changePassword throws, so no database file stays in the working
			// directory.
			Files.deleteIfExists(Paths.get("index.mv.db"));
		}
	}

}
