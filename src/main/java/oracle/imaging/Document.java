package oracle.imaging;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A document of an application: its id ("applicationId.repositoryId"), file
 * name, properties, field values, the permissions of the current user and
 * its history. Only the sections asked for are filled.
 */
@XmlRootElement(name = "document")
@XmlAccessorType(XmlAccessType.FIELD)
public class Document implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The parts of a document that can be asked for. */
	public enum SectionFlag {
		PROPERTIES, FIELDVALUES, PERMISSIONS, HISTORY
	}

	/** Abilities on documents by which applications are listed. */
	public enum Ability {
		VIEWDOCUMENT, CREATEDOCUMENT
	}

	/** The document permissions that Imaging itself grants and checks. */
	private static final List<BasePermissions.Permission> IPM_MANAGED_PERMISSIONS = Collections
			.unmodifiableList(Arrays.asList(BasePermissions.Permission.VIEW, BasePermissions.Permission.WRITE,
					BasePermissions.Permission.DELETE, BasePermissions.Permission.GRANTACCESS,
					BasePermissions.Permission.ANNOTATE_STANDARD, BasePermissions.Permission.ANNOTATE_RESTRICTED,
					BasePermissions.Permission.ANNOTATE_HIDDEN, BasePermissions.Permission.LOCK_ADMINISTRATOR));

	@XmlAttribute
	private String id;

	/**
	 * The file name of the document.
	 */
	@XmlAttribute
	private String name;

	private Properties properties;

	/**
	 * Each value is written as its own "fieldValue" element.
	 */
	@XmlElement(name = "fieldValue")
	private List<FieldValue> fieldValues;

	private Permissions permissions;

	@XmlElement(name = "historyItem")
	private List<AuditEvent> history;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public List<FieldValue> getFieldValues() {
		return fieldValues;
	}

	public void setFieldValues(List<FieldValue> fieldValues) {
		this.fieldValues = fieldValues;
	}

	public Permissions getPermissions() {
		return permissions;
	}

	public void setPermissions(Permissions permissions) {
		this.permissions = permissions;
	}

	public List<AuditEvent> getHistory() {
		return history;
	}

	public void setHistory(List<AuditEvent> history) {
		this.history = history;
	}

	/** The document permissions managed by Imaging, as opposed to the repository. */
	public static Collection<BasePermissions.Permission> getIpmManagedPermissions() {
		return IPM_MANAGED_PERMISSIONS;
	}

	/**
	 * Restricts a document security entry to the permissions managed by
	 * Imaging; the entry itself is changed and returned.
	 */
	public static Application.DocumentSecurity getIpmManagedDocSecurity(Application.DocumentSecurity security) {
		// With null permissions, the entry comes back unchanged.
		Permissions permissions = security.getPermissions();
		if (permissions != null) {
			for (BasePermissions.Permission key : permissions.getKeys()) {
				// This only clears permissions and never sets one. Managed permissions keep their
				// values.
				if (!IPM_MANAGED_PERMISSIONS.contains(key))
					permissions.setPermission(key, false);
			}
		}
		return security;
	}

	/** A set of document sections. */
	public static class SectionSet extends BaseSectionSet<SectionFlag> {
		private static final long serialVersionUID = 1L;

		/**
		 * Private, so section sets are built only through of, all and allExcept.
		 */
		private SectionSet(EnumSet<SectionFlag> sections) {
			super(sections);
		}

		public static SectionSet of(SectionFlag... flags) {
			return new SectionSet(setOf(SectionFlag.class, flags));
		}

		public static SectionSet all() {
			return new SectionSet(EnumSet.allOf(SectionFlag.class));
		}

		public static SectionSet allExcept(SectionFlag... flags) {
			return new SectionSet(setExcept(SectionFlag.class, flags));
		}
	}

	/** System properties of a document version. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Properties implements Serializable {
		private static final long serialVersionUID = 1L;

		private long applicationId;
		private String applicationName;
		/**
		 * Stays 0, meaning no batch, unless set.
		 */
		private long batchId;
		private Date createDate;
		private String creator;
		private Date lastModifiedDate;
		private String lastModifiedBy;
		private String lockedBy;
		private String mimeType;
		private long size;
		/**
		 * Starts at 1. latestVersion starts false until it is set.
		 */
		private long version = 1;
		private boolean latestVersion;
		private String volumeName;
		private Date volumeDate;
		private String status;
		private String docUrl;

		public long getApplicationId() {
			return applicationId;
		}

		public void setApplicationId(long applicationId) {
			this.applicationId = applicationId;
		}

		public String getApplicationName() {
			return applicationName;
		}

		public void setApplicationName(String applicationName) {
			this.applicationName = applicationName;
		}

		/** The batch the document was created in; 0 or less for none. */
		public long getBatchId() {
			return batchId;
		}

		public void setBatchId(long batchId) {
			this.batchId = batchId;
		}

		public Date getCreateDate() {
			return createDate;
		}

		public void setCreateDate(Date createDate) {
			this.createDate = createDate;
		}

		public String getCreator() {
			return creator;
		}

		public void setCreator(String creator) {
			this.creator = creator;
		}

		public Date getLastModifiedDate() {
			return lastModifiedDate;
		}

		public void setLastModifiedDate(Date lastModifiedDate) {
			this.lastModifiedDate = lastModifiedDate;
		}

		public String getLastModifiedBy() {
			return lastModifiedBy;
		}

		public void setLastModifiedBy(String lastModifiedBy) {
			this.lastModifiedBy = lastModifiedBy;
		}

		/** The user holding the lock; null or empty when unlocked. */
		public String getLockedBy() {
			return lockedBy;
		}

		public void setLockedBy(String lockedBy) {
			this.lockedBy = lockedBy;
		}

		public String getMimeType() {
			return mimeType;
		}

		public void setMimeType(String mimeType) {
			this.mimeType = mimeType;
		}

		public long getSize() {
			return size;
		}

		public void setSize(long size) {
			this.size = size;
		}

		public long getVersion() {
			return version;
		}

		public void setVersion(long version) {
			this.version = version;
		}

		public boolean isLatestVersion() {
			return latestVersion;
		}

		public void setIsLatestVersion(boolean latestVersion) {
			this.latestVersion = latestVersion;
		}

		public String getVolumeName() {
			return volumeName;
		}

		public void setVolumeName(String volumeName) {
			this.volumeName = volumeName;
		}

		public Date getVolumeDate() {
			return volumeDate;
		}

		public void setVolumeDate(Date volumeDate) {
			this.volumeDate = volumeDate;
		}

		/** The repository status of the version; empty when the repository keeps none. */
		public String getStatus() {
			// Callers never get null. A null that was set is still held as null.
			return (status != null) ? status : "";
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public String getDocUrl() {
			return docUrl;
		}

		public void setDocUrl(String docUrl) {
			this.docUrl = docUrl;
		}
	}

	/**
	 * What the current user may do with documents of an application. Stored
	 * with each document security entry of an application, as 0/1 numbers so
	 * that listings can test MAX(permission) = 1.
	 */
	@Embeddable
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Permissions extends BasePermissions {
		private static final long serialVersionUID = 1L;

		/**
		 * Each flag is a NUMBER(1) column holding 0 or 1.
		 */
		@Column(name = "PERM_VIEW", columnDefinition = "NUMBER(1)")
		private boolean view;
		@Column(name = "PERM_WRITE", columnDefinition = "NUMBER(1)")
		private boolean write;
		@Column(name = "PERM_DELETE", columnDefinition = "NUMBER(1)")
		private boolean delete;
		@Column(name = "PERM_GRANTACCESS", columnDefinition = "NUMBER(1)")
		private boolean grantAccess;
		@Column(name = "PERM_ANNOTATESTANDARD", columnDefinition = "NUMBER(1)")
		private boolean annotateStandard;
		@Column(name = "PERM_ANNOTATERESTRICTED", columnDefinition = "NUMBER(1)")
		private boolean annotateRestricted;
		@Column(name = "PERM_ANNOTATEHIDDEN", columnDefinition = "NUMBER(1)")
		private boolean annotateHidden;
		@Column(name = "PERM_LOCKADMINISTRATOR", columnDefinition = "NUMBER(1)")
		private boolean lockAdministrator;

		/** No permission set. */
		public Permissions() {
		}

		/** Every permission set to the given value. */
		public Permissions(boolean all) {
			setAll(all);
		}

		public boolean getView() {
			return view;
		}

		public void setView(boolean view) {
			this.view = view;
		}

		public boolean getWrite() {
			return write;
		}

		public void setWrite(boolean write) {
			this.write = write;
		}

		public boolean getDelete() {
			return delete;
		}

		public void setDelete(boolean delete) {
			this.delete = delete;
		}

		public boolean getGrantAccess() {
			return grantAccess;
		}

		public void setGrantAccess(boolean grantAccess) {
			this.grantAccess = grantAccess;
		}

		public boolean getAnnotateStandard() {
			return annotateStandard;
		}

		public void setAnnotateStandard(boolean annotateStandard) {
			this.annotateStandard = annotateStandard;
		}

		public boolean getAnnotateRestricted() {
			return annotateRestricted;
		}

		public void setAnnotateRestricted(boolean annotateRestricted) {
			this.annotateRestricted = annotateRestricted;
		}

		public boolean getAnnotateHidden() {
			return annotateHidden;
		}

		public void setAnnotateHidden(boolean annotateHidden) {
			this.annotateHidden = annotateHidden;
		}

		public boolean getLockAdministrator() {
			return lockAdministrator;
		}

		public void setLockAdministrator(boolean lockAdministrator) {
			this.lockAdministrator = lockAdministrator;
		}
	}

	/**
	 * The value of one field of a document, naming the field by id or, when
	 * the id is 0, by name.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class FieldValue extends TypedValue {
		private static final long serialVersionUID = 1L;

		/**
		 * A value of 0 means the field is named by name instead.
		 */
		@XmlAttribute
		private long id;

		@XmlAttribute
		private String name;

		public FieldValue() {
		}

		public FieldValue(long id, FieldType type, Object value) {
			super(type, value);
			this.id = id;
		}

		/** A value for the field named; its type follows from the value. */
		public FieldValue(String name, Object value) {
			// The id stays 0, so the field is named by this name.
			super(value);
			this.name = name;
		}

		public FieldValue(Application.FieldDefinition fieldDefinition, Object value) {
			super(fieldDefinition.getType(), value);
			// Both id and name come from the definition, so either can be used to find the field.
			this.id = fieldDefinition.getId();
			this.name = fieldDefinition.getName();
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		/** The typed value; it is this object, so changes to it change the field value. */
		@XmlTransient
		public TypedValue getTypedValue() {
			// Returns this object, not a copy.
			return this;
		}

		@Override
		public boolean equals(Object obj) {
			// Values are equal only when the typed value parts of the base class and the id and
			// name all match.
			if (!(obj instanceof FieldValue) || !super.equals(obj))
				return false;
			FieldValue other = (FieldValue) obj;
			return id == other.id && java.util.Objects.equals(name, other.name);
		}

		@Override
		public int hashCode() {
			// The name is not hashed, so values that differ only in name share a hash but stay
			// unequal. Equal values still hash alike.
			return super.hashCode() * 31 + Long.hashCode(id);
		}
	}
}
