/*
 * Command-line demo that opens the archive directory if it exists, or creates it if not, and then
 * adds one account with a single file encryption key, one employee and one folder. Each file named
 * after the first two arguments is stored as a document in that folder. The archive is then
 * closed, reopened with the same password and printed as an indented tree of accounts, employees,
 * folders and documents, with the decrypted size of each document. Any exception inside the try
 * block prints its message and exits with status 1.
 */
import de.garritix.elpaArchivTools.model.Account;
import de.garritix.elpaArchivTools.model.Archive;
import de.garritix.elpaArchivTools.model.Document;
import de.garritix.elpaArchivTools.model.Employee;
import de.garritix.elpaArchivTools.model.Folder;
import de.garritix.elpaArchivTools.model.TreeRootNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/**
 * Example: opens (or creates) the archive ARCHIVE_FOLDER, stores each FILE as
 * a document, then reopens the archive and prints its tree.
 *
 * java -cp "target/classes:target/dependency/*" example/ArchiveExample.java ARCHIVE_FOLDER PASSWORD [FILE...]
 **/
public class ArchiveExample {

	public static void main(String[] args) {
		// The first two arguments are required, and any files to store start at index 2.
		String archivePath = args[0];
		String password = args[1];
		try {
			// An existing path is opened, not created, so an existing directory that lacks the
			// index database fails with an IOException instead of becoming an archive.
			Archive archive = Files.exists(Paths.get(archivePath)) ? Archive.openArchive(archivePath, password)
					: Archive.createNewArchive(archivePath, password);
			Map<Date, String> fileEncryptionKeys = new HashMap<>();
			// The key is valid from the epoch date 0, so it counts as newest only while the
			// account has no key with a later date.
			fileEncryptionKeys.put(new Date(0), "beispielschluessel");
			Account account = archive.addAccount("Beispiel GmbH", "4711", fileEncryptionKeys);
			Employee employee = archive.addEmployee("Erika Muster", "1001", account);
			// ArchiveTest shows that addFolder returns the existing folder for the same employee
			// and name, so reruns reuse it.
			Folder folder = archive.addFolder(employee, "Personalakte");
			for (int i = 2; i < args.length; i++) {
				Path file = Paths.get(args[i]);
				String fileName = file.getFileName().toString();
				// The extension is taken from the name, for example "vertrag.pdf" gives "pdf"; a
				// name without a dot gives an empty extension.
				archive.addDocument(fileName, folder, Files.readAllBytes(file), FilenameUtils.getExtension(fileName), account);
			}
			archive.close();

			// Reopening shows that the data written before close is read back from disk.
			archive = Archive.openArchive(archivePath, password);
			System.out.println(new TreeRootNode());
			for (Account storedAccount : archive.getAccounts()) {
				System.out.println("  " + storedAccount);
				for (Employee storedEmployee : storedAccount.getEmployees()) {
					System.out.println("    " + storedEmployee);
					for (Folder storedFolder : storedEmployee.getFolder()) {
						System.out.println("      " + storedFolder);
						for (Document document : storedFolder.getDocuments()) {
							// The whole file is decrypted only to get its length; a file altered
							// on disk fails here.
							int size = archive.getDocumentFileUnencrypted(document, storedAccount).length;
							System.out.println("        " + document + " (" + size + " Bytes)");
						}
					}
				}
			}
			archive.close();
		} catch (Exception e) {
			System.err.println("Fehler: " + e.getMessage());
			System.exit(1);
		}
	}

}
