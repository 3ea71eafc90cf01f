/*
 * Declares a recommendation lookup by user and LAN device id that can fail with
 * GetRecommendationsException.
 */
package pl.solrivo.restserver.service.crm;

public interface CrmCommunicationService {
    CrmProxyResponseModel getRecommendations(Integer userId, Integer lanDeviceId) throws GetRecommendationsException;
}
