/*
 * Manages an archive directory made up of an H2 index database plus a "files" folder of encrypted
 * document blobs. The static factories either open an existing layout or create any missing parts,
 * and both then build a PersistenceManager from the user password. The add methods act as
 * find-or-create operations over accounts, employees and folders, matching on natural keys.
 * addDocument writes an encrypted file with the account's newest key and records its relative
 * path, CRC32 checksum and key. getDocumentFileUnencrypted reverses this after re-checking the
 * checksum. close releases the database.
 */
package de.garritix.elpaArchivTools.model;

import de.garritix.elpaArchivTools.crypto.CryptoException;
import de.garritix.elpaArchivTools.crypto.CryptoUtils;
import de.garritix.elpaArchivTools.exceptions.WrongChecksumException;
import de.garritix.elpaArchivTools.persistence.PersistenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Archive {

	private static Logger log = LoggerFactory.getLogger(Archive.class);

	public static final String DATA_FOLDER_NAME = "elpaViewData";

	private static final String FILES_BASE_PATH_NAME = "files";
	private static final String DEFAULT_DB_USERNAME = "elpaviewuser";
	private static final String INDEX_DB_NAME = "index";
	private static final String INDEX_DB_NAME_EXTENSION = ".mv.db";
	private static final String MASTER_PASSWORD_PREFIX = "elpa";
	private static final String MASTER_PASSWORD_SUFFIX = "view";

	/**
	 * Set by initArchive, so every instance method needs the archive to come from openArchive or
	 * createNewArchive.
	 */
	private PersistenceManager pm;
	/**
	 * Root of the document blobs; Document.realFileName is stored relative to this path.
	 */
	private Path filesBasePath;

	/**
	 * Opens the existing archive at the given path.
	 *
	 * @param basePathString path (!) to the archive
	 * @param userPassword   users password
	 *
	 * @return the archive object for the given path and password
	 *
	 * @throws IOException  if the archive, its index database or its files
	 *                      folder does not exist
	 * @throws SQLException if the problem persists during database access
	 */
	public static Archive openArchive(String basePathString, String userPassword) throws IOException, SQLException {
		return tryOpenArchive(basePathString, userPassword);
	}

	/*
	 * Opens an existing archive without creating anything.
	 */
	private static Archive tryOpenArchive(String basePathString, String password) throws IOException, SQLException {
		Archive archive = new Archive();
		// Passing false means any missing directory or missing index database throws IOException
		// instead of being created.
		archive.initArchive(Paths.get(basePathString), password, false);
		return archive;
	}

	/*
	 * Initializes a new archive at the given path.
	 */
	public static Archive createNewArchive(String basePathString, String userPassword)
			throws IOException, SQLException {
		Archive archive = new Archive();
		archive.initArchive(Paths.get(basePathString), userPassword, true);
		return archive;
	}

	/**
	 * Private so instances exist only through the factories, which always run initArchive.
	 */
	private Archive() {

	}

	/**
	 * Checks or creates, in order, the base directory, the index database file and the files
	 * folder, and only then connects to the database. With createNew false, each missing part
	 * throws IOException with a German message. With createNew true, a missing index file is left
	 * for the database to create on connect.
	 */
	private void initArchive(Path basePath, String userPassword, boolean createNew)
			throws IOException, SQLException {
		log.debug("basePath: " + basePath.toAbsolutePath().toString());
		if (!Files.exists(basePath)) {
			if (!createNew) {
				throw new IOException(
						"Der Pfad zum Archiv existiert nicht: " + basePath.toString());
			} else if (!Files.exists(
					Files.createDirectories(basePath))) {
				throw new IOException(
						"Der Pfad zum Archiv konnte nicht angelegt werden: " + basePath.toString());
			}
		}
		Path indexDbPath = basePath.resolve(INDEX_DB_NAME);
		log.debug("indexDbPath: " + indexDbPath.toAbsolutePath().toString());
		// The check looks for "index.mv.db" on disk, while the database path handed on is "index"
		// without the extension.
		if (!Files.exists(basePath.resolve(INDEX_DB_NAME + INDEX_DB_NAME_EXTENSION)) && !createNew) {
			throw new IOException("Es ist keine Indexdatenbank im Archiv vorhanden: "
					+ basePath.resolve(INDEX_DB_NAME + INDEX_DB_NAME_EXTENSION).toString());
		}
		filesBasePath = basePath.resolve(FILES_BASE_PATH_NAME);
		log.debug("filesBasePath: " + filesBasePath.toAbsolutePath().toString());
		if (!Files.exists(filesBasePath)) {
			if (!createNew) {
				throw new IOException(
						"Es wurde kein Dateiverzeichnis im Archiv gefunden: " + filesBasePath.toString());
			} else {
				Files.createDirectory(filesBasePath);
			}
		}

		// Gives the file password and user password, separated by one space. For example, user
		// password "a b" becomes "elpaabview a b". Because filePassword strips whitespace, the
		// space here is the only separator before the user part.
		String passwords = filePassword(userPassword) + " " + userPassword;

		pm = new PersistenceManager(indexDbPath.toString(), DEFAULT_DB_USERNAME, passwords, true);
	}

	public List<Account> getAccounts() {
		try {
			// A query failure is printed and yields an empty list, so callers cannot tell "no
			// accounts" from a database error.
			return pm.getAccountDao().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<Account>();
		}
	}

	/**
	 * Looks up the account by zugangsnr as its id. A new account is created first and then gets
	 * one FileEncryptionKey row per map entry. An existing account gets its name updated and only
	 * keys whose dates it does not already hold. The entries are dropped from the caller's map in
	 * place.
	 */
	public Account addAccount(String name, String zugangsnr, Map<Date, String> fileEncryptionKeyStrings)
			throws SQLException {
		Account account = pm.getAccountDao().queryForId(zugangsnr);
		if (account == null) {
			account = new Account();
			account.setName(name);
			account.setZugangsnr(zugangsnr);
			pm.getAccountDao().create(account);
			for (Date keyDate : fileEncryptionKeyStrings.keySet()) {
				FileEncryptionKey fileEncryptionKey = new FileEncryptionKey(fileEncryptionKeyStrings.get(keyDate),
						keyDate, account);
				account.getFileEncryptionKeys().add(fileEncryptionKey);
				pm.getFileEncryptionKeyDao().create(fileEncryptionKey);
			}
			pm.getAccountDao().update(account);
		} else {
			if (!account.getName().equals(name))
				account.setName(name);
			for (FileEncryptionKey fileEncryptionKey : account.getFileEncryptionKeys()) {
				// Removes already known dates from the map passed in, so the caller's map is
				// changed.
				fileEncryptionKeyStrings.remove(fileEncryptionKey.getDate());
			}
			for (Date keyDate : fileEncryptionKeyStrings.keySet()) {
				FileEncryptionKey fileEncryptionKey = new FileEncryptionKey(fileEncryptionKeyStrings.get(keyDate),
						keyDate, account);
				// Avoids adding a key equal to one already in the collection. This relies on
				// FileEncryptionKey.equals.
				if (!account.getFileEncryptionKeys().contains(fileEncryptionKey)) {
					account.getFileEncryptionKeys().add(fileEncryptionKey);
				}
			}
			pm.getAccountDao().update(account);
		}
		return account;
	}

	/**
	 * Finds the employee by persNr within the given account. If none exists, it creates one. If
	 * one exists, it returns the first match and renames it when the name differs.
	 */
	public Employee addEmployee(String name, String persNr, Account account) throws SQLException {
		Employee employee = null;
		Map<String, Object> values = new HashMap<>();
		values.put("persNr", persNr);
		values.put("account_id", account.getZugangsnr());
		List<Employee> employees = pm.getEmployeeDao().queryForFieldValuesArgs(values);
		if (employees.isEmpty()) {
			employee = new Employee(name, persNr);
			employee.setAccount(account);
			pm.getEmployeeDao().create(employee);
			log.debug("Persisting new Employee: " + name);
		} else {
			employee = employees.get(0);
			log.debug("Loading employee from db: " + name + "(" + persNr + ")");
			if (!employee.getName().equals(name)) {
				String oldName = employee.getName();
				employee.setName(name);
				pm.getEmployeeDao().update(employee);
				log.info("updating employee name: " + oldName + " -> " + name);
			}
		}
		return employee;
	}

	public Folder addFolder(Employee employee, String name) throws SQLException {
		return addSubFolder(employee, name, null);
	}

	/**
	 * Finds a folder by name and employee, and by parent when one is given, or creates it. A null
	 * parentFolder means a root folder.
	 */
	public Folder addSubFolder(Employee employee, String name, Folder parentFolder) throws SQLException {
		Map<String, Object> values = new HashMap<>();
		values.put("name", name);
		if (parentFolder != null)
			values.put("parent_id", parentFolder.getId());
		values.put("employee_id", employee.getId());
		List<Folder> folderList = pm.getFolderDao().queryForFieldValuesArgs(values);
		// Without a parent_id condition the query also matches same-named subfolders, so only
		// folders with no parent are kept.
		if (parentFolder == null)
			folderList.removeIf(found -> found.getParent() != null);
		Folder folder;
		if (folderList.isEmpty()) {
			log.debug("Creating new folder: " + name + " with parent "
					+ ((parentFolder != null) ? parentFolder.getName() : "null") + " for employee "
					+ employee.getName());
			folder = new Folder();
			folder.setName(name);
			folder.setEmployee(employee);
			folder.setParent(parentFolder);
			pm.getFolderDao().create(folder);
		} else {
			folder = folderList.get(0);
			log.debug("Found existing folder: " + folder.getName() + "(" + folder.getId() + ")");
			log.debug("Employee for this folder: " + folder.getEmployee().toString());
		}
		return folder;
	}

	/*
	 * this is the methode to add a file to the archive
	 *
	 * it takes care of the persistence of this file (how it is stored) and the
	 * saving of meta information about the file (stored in the database)
	 */
	public Document addDocument(String name, Folder folder, byte[] fileContent, String fileExtension, Account account)
			throws SQLException, IOException, CryptoException {

		// The folder's employee and the given account decide where the blob is stored. Note that
		// the two are not checked against each other.
		Employee employee = folder.getEmployee();

		log.debug("addDocument: " + name + " for employee " + employee.getPersNr());

		// Blobs are laid out as files/<zugangsnr>/<persNr>/<uuid>.
		Path documentPath = filesBasePath.resolve(account.getZugangsnr()).resolve(employee.getPersNr());
		Files.createDirectories(documentPath);

		String uuid = UUID.randomUUID().toString();

		// pick a new name until it does not collide with an existing file
		while (Files.exists(documentPath.resolve(uuid))) {
			uuid = UUID.randomUUID().toString();
		}
		documentPath = documentPath.resolve(uuid);

		// Always uses the account's newest key. The key is stored on the Document so the file can
		// still be decrypted after newer keys are added.
		FileEncryptionKey newestFileEncryptionKey = account.getNewestFileEncryptionKey();
		byte[] encryptedFileBytes = CryptoUtils.encrypt(newestFileEncryptionKey.getKey(), fileContent);

		FileUtils.writeByteArrayToFile(documentPath.toFile(), encryptedFileBytes);

		// The CRC32 is taken over the encrypted bytes as written to disk, which is what
		// getDocumentFileUnencrypted checks later.
		long checksumCRC32 = FileUtils.checksumCRC32(documentPath.toFile());

		log.debug(documentPath.toString() + " -> " + filesBasePath.relativize(documentPath).toString());
		log.debug("File written to " + documentPath.toAbsolutePath().toString());
		Document document = new Document();
		document.setName(name);
		document.setFolder(folder);
		document.setRealFileName(filesBasePath.relativize(documentPath).toString());
		document.setChecksum(checksumCRC32);
		document.setExtension(fileExtension);
		document.setFileEncryptionKey(newestFileEncryptionKey);

		pm.getDocumentDao().create(document);

		return document;

	}

	public void close() {
		if (pm != null)
			pm.close();
	}

	public byte[] getDocumentFileUnencrypted(Document document, Account account)
			throws IOException, CryptoException, WrongChecksumException {

		// The path is resolved from the stored relative name, and the checksum is verified before
		// the contents are read or decrypted. Decryption uses the key stored on the Document.
		File file = filesBasePath.resolve(FilenameUtils.normalize(document.getRealFileName())).toFile();
		log.info("Decrypting file " + file.getAbsolutePath());
		if (FileUtils.checksumCRC32(file) == document.getChecksum()) {

			byte[] loadedFileContents = FileUtils.readFileToByteArray(file);

			return CryptoUtils.decrypt(document.getFileEncryptionKey().getKey(), loadedFileContents);
		} else {
			// A checksum mismatch means the file on disk differs from what addDocument wrote.
			throw new WrongChecksumException(file);
		}

	}

	/**
	 * Hands the new user password and the old and new derived file passwords to the
	 * PersistenceManager.
	 */
	public void changePassword(String oldPassword, String newPassword) throws SQLException {
		pm.changePassword(newPassword, filePassword(oldPassword), filePassword(newPassword));
	}

	/*
	 * H2 takes everything up to the first space as the file password
	 */
	private static String filePassword(String userPassword) {
		// Example: "my pass" becomes "elpamypassview"; removing whitespace keeps the result from
		// containing the space that separates it from the user password.
		return MASTER_PASSWORD_PREFIX + StringUtils.deleteWhitespace(userPassword) + MASTER_PASSWORD_SUFFIX;
	}

	/**
	 * Collects every key string of every account. It returns an empty list if loading accounts
	 * fails.
	 */
	public List<String> getFileEncryptionKeyStringList() {
		List<String> passwords = new ArrayList<>();
		for (Account account : getAccounts()) {
			for (FileEncryptionKey fileEncryptionKey : account.getFileEncryptionKeys()) {
				passwords.add(fileEncryptionKey.getKey());
			}
		}
		return passwords;
	}

}
