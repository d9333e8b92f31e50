package com.evvatia.integration.services.interfaces;

import javax.ejb.Local;

/**
 * Local business interface of the integration management bean (its operations are in IntegrationManagementService).
 */
@Local
public interface IntegrationManagementLocal extends IntegrationManagementService {
}
