/*
 * Exposes the integration management operations to remote callers by extending
 * IntegrationManagementService without adding methods, and groups the exception types those
 * operations use. Every nested exception has the same shape: it extends ApplicationException,
 * fixes serialVersionUID at 1L and offers only a constructor that takes a message and a cause,
 * passing both to the superclass unchanged.
 */
package com.evvatia.integration.services.interfaces;

import javax.ejb.Remote;

import net.treetechnologies.common.exception.ApplicationException;

/**
 * Remote business interface of the integration management bean (its operations are in IntegrationManagementService),
 * with the exceptions the beans throw.
 */
@Remote
public interface IntegrationManagement extends IntegrationManagementService {

	/**
	 * Nested classes of an interface are implicitly public and static, so callers name them as
	 * IntegrationManagement.processReceivedFilesException; renaming one, lower-case or not, breaks
	 * every reference to it.
	 */
	class processReceivedFilesException extends ApplicationException {
		private static final long serialVersionUID = 1L;

		public processReceivedFilesException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	class reProcessFileOrdersException extends ApplicationException {
		private static final long serialVersionUID = 1L;

		public reProcessFileOrdersException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	class InterfaceServiceException extends ApplicationException {
		private static final long serialVersionUID = 1L;

		public InterfaceServiceException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	class PrepareFileException extends ApplicationException {
		private static final long serialVersionUID = 1L;

		public PrepareFileException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	class PrepareRejectionFileException extends ApplicationException {
		private static final long serialVersionUID = 1L;

		public PrepareRejectionFileException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	class GetModuleByNameException extends ApplicationException {
		private static final long serialVersionUID = 1L;

		public GetModuleByNameException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	class ReProcessOrgSyncException extends ApplicationException {
		private static final long serialVersionUID = 1L;

		public ReProcessOrgSyncException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * The fixed serialVersionUID keeps serialized instances readable across builds, so it must
	 * stay the same for remote clients compiled against the current form.
	 */
	class ReprocessKPIAggregationException extends ApplicationException {
		private static final long serialVersionUID = 1L;

		public ReprocessKPIAggregationException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	class RollbackKPIFeedInterfacesException extends ApplicationException {
		private static final long serialVersionUID = 1L;

		public RollbackKPIFeedInterfacesException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	class SerialExpiryMergerException extends ApplicationException {
		private static final long serialVersionUID = 1L;

		public SerialExpiryMergerException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	class StockDumpMergerException extends ApplicationException {
		private static final long serialVersionUID = 1L;

		public StockDumpMergerException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Like the others, this type adds no fields, so the message and the cause are all it carries
	 * to the caller.
	 */
	class UserSyncMergerException extends ApplicationException {
		private static final long serialVersionUID = 1L;

		public UserSyncMergerException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
