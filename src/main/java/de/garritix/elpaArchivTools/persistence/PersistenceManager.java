/*
 * Opens an H2 database through ORMLite, either in memory or from a file path and optionally with
 * AES file encryption, then builds one DAO per model class and creates any missing tables. The
 * constructor stores the credentials and calls connect, which sets the connection source before
 * initDaos and createTables use it. changePassword needs an open connection: it sets the SQL user
 * password, closes, re-encrypts the database files and reconnects with the new credentials.
 */
package de.garritix.elpaArchivTools.persistence;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import de.garritix.elpaArchivTools.model.Account;
import de.garritix.elpaArchivTools.model.Document;
import de.garritix.elpaArchivTools.model.Employee;
import de.garritix.elpaArchivTools.model.FileEncryptionKey;
import de.garritix.elpaArchivTools.model.Folder;

import java.nio.file.Paths;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.h2.tools.ChangeFileEncryption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistenceManager {
  private static Logger log = LoggerFactory.getLogger(PersistenceManager.class);
  /**
   * connect appends either mem: or a file path to this prefix, then optionally the cipher option.
   */
  private static String BASE_CONNECTION_STRING = "jdbc:h2:";

  private String username;
  /**
   * With encryption on, this holds the file password and the user password in one string separated
   * by a space, the form changePassword builds when it reconnects.
   */
  private String passwords;
  private String databaseUrl;
  private ConnectionSource connectionSource;
  private Dao<Document, Long> documentDao;
  private Dao<Account, String> accountDao;
  private Dao<Employee, Long> employeeDao;
  private Dao<Folder, Long> folderDao;
  private String pathToDbFile;
  private Dao<FileEncryptionKey, ?> fileEncryptionKeyDao;

  public PersistenceManager(
      String pathToDbFile, String username, String passwords, boolean useEncryption) throws SQLException {
    this.username = username;
    this.passwords = passwords;
    this.pathToDbFile = pathToDbFile;
    connect(pathToDbFile, username, passwords, useEncryption);
  }

  public void changePassword(String newUserPassword, String oldEncryptionPassword, String newEncryptionPassword) throws SQLException {
    // single quotes are doubled so the password stays inside the SQL string literal
    accountDao.executeRawNoArgs("SET PASSWORD '" + StringUtils.replace(newUserPassword, "'", "''") + "'");
    // The connection is closed first so the files are re-encrypted while no connection holds them
    // open.
    close();
    // Works on the absolute parent directory of the database file for the database name index; the
    // final false turns off quiet mode.
    ChangeFileEncryption.execute(Paths.get(pathToDbFile).toAbsolutePath().getParent().toString(), "index", "AES", oldEncryptionPassword.toCharArray(), newEncryptionPassword.toCharArray(), false);
    // Encryption is forced on here, and the password string is built as new encryption password, a
    // space, then new user password.
    connect(pathToDbFile, username, newEncryptionPassword + " " + newUserPassword, true);
  }

  public void close() {
    try {
      this.connectionSource.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }

  }

  /**
   * Examples: a blank path gives jdbc:h2:mem:, /srv/db gives jdbc:h2:/srv/db, and db/index with
   * encryption gives jdbc:h2:./db/index;CIPHER=AES.
   */
  private void connect(String pathToDbFile, String username, String passwords, boolean useEncryption) throws SQLException {
    String databaseUrl = BASE_CONNECTION_STRING;

    if (StringUtils.isBlank(pathToDbFile)) {
      databaseUrl += "mem:";
    } else if (Paths.get(pathToDbFile).isAbsolute()) {
      databaseUrl += pathToDbFile;
    } else {
      databaseUrl += "./" + pathToDbFile;
    }

    if (useEncryption) {
      databaseUrl += ";CIPHER=AES";
    }

    this.databaseUrl = databaseUrl;
    log.info("Opening connection with " + databaseUrl);
    this.connectionSource = new JdbcConnectionSource(databaseUrl, username, passwords);

    // DAOs are rebuilt on each connect so they use the connection source just opened; createTables
    // only adds tables that do not exist, so reconnecting keeps existing data.
    initDaos();
    createTables();
  }

  private void createTables() throws SQLException {
    TableUtils.createTableIfNotExists(this.connectionSource, Document.class);
    TableUtils.createTableIfNotExists(this.connectionSource, Account.class);
    TableUtils.createTableIfNotExists(this.connectionSource, Employee.class);
    TableUtils.createTableIfNotExists(this.connectionSource, Folder.class);
    TableUtils.createTableIfNotExists(this.connectionSource, FileEncryptionKey.class);
  }

  public Dao<Account, String> getAccountDao() {
    return accountDao;
  }

  public Dao<Document, Long> getDocumentDao() {
    return documentDao;
  }

  public Dao<Employee, Long> getEmployeeDao() {
    return employeeDao;
  }

  public Dao<FileEncryptionKey, ?> getFileEncryptionKeyDao() {
    return fileEncryptionKeyDao;
  }

  public Dao<Folder, Long> getFolderDao() {
    return folderDao;
  }

  /**
   * Each DAO is bound to the current connectionSource, so the getters return DAOs for the latest
   * connection.
   */
  private void initDaos() throws SQLException {
    this.documentDao = DaoManager.createDao(this.connectionSource, Document.class);
    this.accountDao = DaoManager.createDao(this.connectionSource, Account.class);
    this.employeeDao = DaoManager.createDao(this.connectionSource, Employee.class);
    this.folderDao = DaoManager.createDao(this.connectionSource, Folder.class);
    this.fileEncryptionKeyDao = DaoManager.createDao(this.connectionSource, FileEncryptionKey.class);

  }
}
