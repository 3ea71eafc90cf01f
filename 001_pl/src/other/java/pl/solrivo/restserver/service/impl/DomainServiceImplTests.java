/*
 * Unit tests that run DomainServiceImpl.setUpDomain, notifyCommServerAboutUpnpDomainAddress and
 * tearDownDomain against mocked collaborators, and fix for each branch exactly which DAO,
 * parameter, DNS-gate and domain-name-service calls it makes. setUp builds a new service before
 * every test, injects five mocks through its setters, and replaces the static methods of Utils and
 * DigestUtils. Each test records its expected calls, switches all mocks to replay with replayAll,
 * calls one service method, and then runs verifyAll, which fails if a recorded call never
 * happened. A call that was not recorded fails as soon as it is made. The branches covered are the
 * DNSIMPLE and COMM_SERVER gate values, the PUBLIC and LOCAL types, a previous record that is
 * missing or unchanged, and blank or missing input.
 */
package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.mockStatic;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import com.weldenor.gdserver.rest.model.DomainName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.containerserver.DomainNameService;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.service.DomainService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.util.Utils;

/**
 * PowerMockRunner is needed for mockStatic. Utils and DigestUtils are listed in PrepareForTest so
 * that PowerMock can rewrite them and intercept the service's static calls to them.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({DomainServiceImpl.class, Utils.class, DigestUtils.class})
public class DomainServiceImplTests {

    // A real service instance; the code under test is its own logic, and every collaborator it
    // reaches is one of the mocks below.
    private DomainServiceImpl domainService;
    // The five collaborator fields hold default (not nice) mocks that are created again before
    // each test, so expectations never carry over from one test to the next.
    private ParameterService parameterService;
    private GatewayClientDAO gatewayClientDAO;
    private DnsimpleGate dnsimpleGate;
    private SystemSupport systemSupport;
    private DomainNameService domainNameService;

    // Runs before every test. Each mock is injected right after it is created. Because the mocks
    // come from PowerMock.createMock, they join the same replayAll and verifyAll group as the
    // mocks that the tests create themselves.
    @Before
    public void setUp() {
        domainService = new DomainServiceImpl();
        parameterService = createMock(ParameterService.class);
        domainService.setParameterService(parameterService);
        gatewayClientDAO = createMock(GatewayClientDAO.class);
        domainService.setGatewayClientDAO(gatewayClientDAO);
        dnsimpleGate = createMock(DnsimpleGate.class);
        domainService.setDnsimpleGate(dnsimpleGate);
        systemSupport = createMock(SystemSupport.class);
        domainService.setSystemSupport(systemSupport);
        domainNameService = createMock(DomainNameService.class);
        domainService.setDomainNameService(domainNameService);

        // From here on, every static call on Utils or DigestUtils needs a recorded expectation and
        // the real methods never run. This is why each test records even plain Utils.isBlank
        // checks with the result it wants.
        mockStatic(Utils.class);
        mockStatic(DigestUtils.class);
    }

    // PUBLIC type, DNSIMPLE gate, no stored record id. The expected path is: look up the client by
    // MAC, read the UPnP DNS flag (true) and the gate name, generate a new name, create a record
    // that points at the public IP, copy the record's address and id plus the port and reason from
    // params onto the client, and store the client.
    @Test
    public void testSetUpPublicDomainWithDnsimpleWithoutPreviousDomainSuccessfully() {
        String mac = "testMac";
        // 15_800 is the int 15800. It only passes through, from params.get(UPNP_PORT) to
        // client.setUpnpPort.
        Integer upnpPort = 15_800;
        String upnpReason = "testReason";
        String publicIp = "11.11.11.11";

        // params is a mock, so each get must be recorded. The test therefore proves that only the
        // UPNP_PORT and REASON keys are read, once each.
        Map<DomainService.Param, Object> params = createMock(HashMap.class);
        GatewayClientEntity client = createMock(GatewayClientEntity.class);
        // A real one-element list. The single client in it is the one whose getters and setters
        // are recorded below.
        List<GatewayClientEntity> clients = new ArrayList<>();
        clients.add(client);

        expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);

        // The UPnP DNS flag must read true before any gate work is expected. The recorded gate
        // value then goes straight into the isBlank check below.
        expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_UPNP_ADDRESS_DNS)).andReturn(true);
        expect(parameterService.getParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_DNS_GATE)).andReturn("DNSIMPLE");
        // Because isBlank is mocked, the gate check must be recorded with the exact string that
        // getParameterValue returned, or the call would not match.
        expect(Utils.isBlank("DNSIMPLE")).andReturn(false);

        // A null record id selects the create-new-record path. No getRecord or deleteRecord call
        // is recorded.
        expect(client.getDomainRecordId()).andReturn(null);

        long now = 123456;
        String name = "testDomainName";

        // The clock comes from systemSupport, so the hash input is fixed. The name is built as MAC
        // + "_" + millis: "testMac" and 123456 give "testMac_123456".
        expect(systemSupport.currentTimeMillis()).andReturn(now);
        // The hash result is stubbed to "testDomainName". Every later call that takes the
        // generated name is matched against that value.
        expect(DigestUtils.md5Hex("testMac_123456")).andReturn(name);

        // This record mock is what createRecord returns. Its getId supplies the id that is written
        // onto the client.
        DnsimpleGate.Record record = createMock(DnsimpleGate.Record.class);
        expect(dnsimpleGate.createRecord(name, publicIp)).andReturn(record);

        String addressDns = "testAddressDns";
        // The DNS address is looked up by the generated name, not by the IP. Its result,
        // "testAddressDns", is the value the client must receive.
        expect(dnsimpleGate.getAddress(name)).andReturn(addressDns);

        Integer recordId = 1;
        expect(record.getId()).andReturn(recordId);
        // One read of the MAC is recorded after the record is created. A second read on this path
        // would fail, because no count beyond one is allowed.
        expect(client.getMac()).andReturn(mac);

        // Void setter calls made while recording are expectations with these exact arguments. The
        // service must set address "testAddressDns" and record id 1.
        client.setUpnpAddress(addressDns);
        client.setDomainRecordId(recordId);

        // The port is read from params and copied unchanged. A null or different value here would
        // fail the setUpnpPort match.
        expect(params.get(DomainService.Param.UPNP_PORT)).andReturn(upnpPort);
        client.setUpnpPort(upnpPort);

        expect(params.get(DomainService.Param.REASON)).andReturn(upnpReason);
        client.setUpnpReason(upnpReason);

        // The client is expected to be stored exactly once, after all setters. Skipping the store
        // would fail verifyAll.
        expect(gatewayClientDAO.store(client)).andReturn(client);

        // After this point, any call on a mock or a mocked static method that was not recorded
        // above throws.
        replayAll();

        domainService.setUpDomain(mac, publicIp, DomainService.Type.PUBLIC, params);

        // Fails if any recorded call, including the void setters, was not made during setUpDomain.
        verifyAll();
    }

    // Same start as the success case, but createRecord returns null. After that the only recorded
    // call is getMac: no setter, params read or store. A failed registration must therefore leave
    // the client unsaved.
    @Test
    public void testSetUpPublicDomainWithDnsimpleWithoutPreviousDomainFailureRegisterDomain() {
        String mac = "testMac";
        String publicIp = "11.11.11.11";

        // A mock map with no recorded get, so any read of params on this failure path would fail
        // the test.
        Map<DomainService.Param, Object> params = createMock(HashMap.class);
        GatewayClientEntity client = createMock(GatewayClientEntity.class);
        List<GatewayClientEntity> clients = new ArrayList<>();
        clients.add(client);

        expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);

        expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_UPNP_ADDRESS_DNS)).andReturn(true);
        expect(parameterService.getParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_DNS_GATE)).andReturn("DNSIMPLE");
        expect(Utils.isBlank("DNSIMPLE")).andReturn(false);

        expect(client.getDomainRecordId()).andReturn(null);

        long now = 123456;
        String name = "testDomainName";

        expect(systemSupport.currentTimeMillis()).andReturn(now);
        expect(DigestUtils.md5Hex("testMac_123456")).andReturn(name);

        // A null record means registration failed. The test records no getAddress call for the
        // name.
        expect(dnsimpleGate.createRecord(name, publicIp)).andReturn(null);

        expect(client.getMac()).andReturn(mac);

        replayAll();

        domainService.setUpDomain(mac, publicIp, DomainService.Type.PUBLIC, params);

        verifyAll();
    }

    @Test
    public void testSetUpPublicDomainWithDnsimpleWithPreviousDomainAndChangedPublicIpSuccessfully() {
        String mac = "testMac";
        Integer upnpPort = 15_800;
        String upnpReason = "testReason";
        String publicIp = "11.11.11.11";
        Integer domainRecorId = 23;

        Map<DomainService.Param, Object> params = createMock(HashMap.class);
        GatewayClientEntity client = createMock(GatewayClientEntity.class);
        List<GatewayClientEntity> clients = new ArrayList<>();
        clients.add(client);

        expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);

        expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_UPNP_ADDRESS_DNS)).andReturn(true);
        expect(parameterService.getParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_DNS_GATE)).andReturn("DNSIMPLE");
        expect(Utils.isBlank("DNSIMPLE")).andReturn(false);

        // The first read of the record id decides that a previous record exists and fetches it by
        // id.
        expect(client.getDomainRecordId()).andReturn(domainRecorId);
        DnsimpleGate.Record record = createMock(DnsimpleGate.Record.class);
        expect(dnsimpleGate.getRecord(domainRecorId)).andReturn(record);
        String changedPublicIp = "11.11.11.12";
        expect(record.getContent()).andReturn(changedPublicIp);
        // The record id is recorded twice: once above to fetch the record, and once here for the
        // id passed to deleteRecord.
        expect(client.getDomainRecordId()).andReturn(domainRecorId);
        // deleteRecord returns true. Creation is then expected to follow under a new name, not the
        // old one.
        expect(dnsimpleGate.deleteRecord(domainRecorId)).andReturn(true);

        long now = 123456;
        String name = "testDomainName";

        expect(systemSupport.currentTimeMillis()).andReturn(now);
        expect(DigestUtils.md5Hex("testMac_123456")).andReturn(name);
        // The same record mock is returned for the new record. Its getId gives 1, so the client
        // ends up with 1 rather than 23.
        expect(dnsimpleGate.createRecord(name, publicIp)).andReturn(record);

        String addressDns = "testAddressDns";
        expect(dnsimpleGate.getAddress(name)).andReturn(addressDns);

        Integer recordId = 1;
        expect(record.getId()).andReturn(recordId);
        // anyTimes lets the service read the MAC as often as it needs on this longer path, for
        // example while building the hash input.
        expect(client.getMac()).andReturn(mac).anyTimes();

        client.setUpnpAddress(addressDns);
        client.setDomainRecordId(recordId);

        expect(params.get(DomainService.Param.UPNP_PORT)).andReturn(upnpPort);
        client.setUpnpPort(upnpPort);

        expect(params.get(DomainService.Param.REASON)).andReturn(upnpReason);
        client.setUpnpReason(upnpReason);

        expect(gatewayClientDAO.store(client)).andReturn(client);

        replayAll();

        domainService.setUpDomain(mac, publicIp, DomainService.Type.PUBLIC, params);

        verifyAll();
    }

    // The stored record's content equals the public IP, so nothing is deleted or created and
    // neither the clock nor md5Hex is called. The existing id 23 and address are written back, and
    // then port, reason and store follow as usual.
    @Test
    public void testSetUpPublicDomainWithDnsimpleWithPreviousDomainAndUnchangedPublicIpSuccessfully() {
        String mac = "testMac";
        Integer upnpPort = 15_800;
        String upnpReason = "testReason";
        String publicIp = "11.11.11.11";
        Integer domainRecordId = 23;

        Map<DomainService.Param, Object> params = createMock(HashMap.class);
        GatewayClientEntity client = createMock(GatewayClientEntity.class);
        List<GatewayClientEntity> clients = new ArrayList<>();
        clients.add(client);

        expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);

        expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_UPNP_ADDRESS_DNS)).andReturn(true);
        expect(parameterService.getParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_DNS_GATE)).andReturn("DNSIMPLE");
        expect(Utils.isBlank("DNSIMPLE")).andReturn(false);

        expect(client.getDomainRecordId()).andReturn(domainRecordId);
        DnsimpleGate.Record record = createMock(DnsimpleGate.Record.class);
        expect(dnsimpleGate.getRecord(domainRecordId)).andReturn(record);
        // The content is the same string as publicIp. This match is what keeps the existing record
        // instead of replacing it.
        expect(record.getContent()).andReturn(publicIp);
        expect(client.getDomainRecordId()).andReturn(domainRecordId);

        String dnsAddress = "testDnsAddress";
        // With the record kept, the address written to the client comes from the client's own
        // getter, not from the DNS gate.
        expect(client.getUpnpAddress()).andReturn(dnsAddress);

        // The setters receive the same values the getters returned. The write-back is still
        // expected, and leaving it out would fail verifyAll.
        client.setDomainRecordId(domainRecordId);
        client.setUpnpAddress(dnsAddress);

        expect(params.get(DomainService.Param.UPNP_PORT)).andReturn(upnpPort);
        client.setUpnpPort(upnpPort);

        expect(params.get(DomainService.Param.REASON)).andReturn(upnpReason);
        client.setUpnpReason(upnpReason);

        expect(gatewayClientDAO.store(client)).andReturn(client);

        replayAll();

        domainService.setUpDomain(mac, publicIp, DomainService.Type.PUBLIC, params);

        verifyAll();
    }

    // getRecord returns null for id 23, so the stored id points at nothing. The service is
    // expected to create a new record as if there were no previous one, with no deleteRecord call.
    @Test
    public void testSetUpPublicDomainWithDnsimpleWithPreviousDomainNotFound() {
        String mac = "testMac";
        Integer upnpPort = 15_800;
        String upnpReason = "testReason";
        String publicIp = "11.11.11.11";

        Map<DomainService.Param, Object> params = createMock(HashMap.class);
        Integer domainRecorId = 23;
        GatewayClientEntity client = createMock(GatewayClientEntity.class);
        List<GatewayClientEntity> clients = new ArrayList<>();
        clients.add(client);

        expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);

        expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_UPNP_ADDRESS_DNS)).andReturn(true);
        expect(parameterService.getParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_DNS_GATE)).andReturn("DNSIMPLE");
        expect(Utils.isBlank("DNSIMPLE")).andReturn(false);

        expect(client.getDomainRecordId()).andReturn(domainRecorId);
        // Used only as the result of createRecord below. The lookup of the old record returns
        // null, not this mock.
        DnsimpleGate.Record record = createMock(DnsimpleGate.Record.class);

        expect(dnsimpleGate.getRecord(domainRecorId)).andReturn(null);

        long now = 123456;
        String name = "testDomainName";

        expect(systemSupport.currentTimeMillis()).andReturn(now);
        expect(DigestUtils.md5Hex("testMac_123456")).andReturn(name);

        expect(dnsimpleGate.createRecord(name, publicIp)).andReturn(record);

        String addressDns = "testAddressDns";
        expect(dnsimpleGate.getAddress(name)).andReturn(addressDns);

        Integer recordId = 1;
        expect(record.getId()).andReturn(recordId);
        expect(client.getMac()).andReturn(mac);

        client.setUpnpAddress(addressDns);
        client.setDomainRecordId(recordId);

        expect(params.get(DomainService.Param.UPNP_PORT)).andReturn(upnpPort);
        client.setUpnpPort(upnpPort);

        expect(params.get(DomainService.Param.REASON)).andReturn(upnpReason);
        client.setUpnpReason(upnpReason);

        expect(gatewayClientDAO.store(client)).andReturn(client);

        replayAll();

        domainService.setUpDomain(mac, publicIp, DomainService.Type.PUBLIC, params);

        verifyAll();
    }

    // The LOCAL type reads the LOCAL_DOMAIN flag and uses the local record id and local address
    // fields. No port or reason setters are recorded, so the LOCAL path must not touch the UPnP
    // fields.
    @Test
    public void testSetUpLocalDomainWithDnsimpleWithoutPreviousDomainSuccessfully() {
        String mac = "testMac";
        String publicIp = "11.11.11.11";

        GatewayClientEntity client = createMock(GatewayClientEntity.class);
        List<GatewayClientEntity> clients = new ArrayList<>();
        clients.add(client);

        expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);

        expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_LOCAL_DOMAIN_ADDRESS_DNS)).andReturn(true);
        expect(parameterService.getParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_DNS_GATE)).andReturn("DNSIMPLE");
        expect(Utils.isBlank("DNSIMPLE")).andReturn(false);

        // A null local record id selects creation. Note that getDomainRecordId, the public getter,
        // is never recorded for LOCAL.
        expect(client.getLocalDomainRecordId()).andReturn(null);

        long now = 123456;
        String name = "testDomainName";

        expect(systemSupport.currentTimeMillis()).andReturn(now);
        expect(DigestUtils.md5Hex("testMac_123456")).andReturn(name);

        DnsimpleGate.Record record = createMock(DnsimpleGate.Record.class);
        expect(dnsimpleGate.createRecord(name, publicIp)).andReturn(record);

        String addressDns = "testAddressDns";
        expect(dnsimpleGate.getAddress(name)).andReturn(addressDns);

        Integer recordId = 1;
        expect(record.getId()).andReturn(recordId);
        expect(client.getMac()).andReturn(mac);

        // The local counterparts of the public setters, with the same "testAddressDns" and id 1
        // values.
        client.setLocalAddressDns(addressDns);
        client.setLocalDomainRecordId(recordId);

        expect(gatewayClientDAO.store(client)).andReturn(client);

        replayAll();

        // A real empty HashMap, created after replayAll and not a mock. Any reads the service
        // makes from it are not checked here.
        Map<DomainService.Param, Object> params = new HashMap<>();
        domainService.setUpDomain(mac, publicIp, DomainService.Type.LOCAL, params);

        verifyAll();
    }

    // A LOCAL registration that fails: createRecord returns null, only getMac follows, and no
    // local setter or store is recorded.
    @Test
    public void testSetUpLocalDomainWithDnsimpleWithoutPreviousDomainFailureRegisterDomain() {
        String mac = "testMac";
        String publicIp = "11.11.11.11";

        GatewayClientEntity client = createMock(GatewayClientEntity.class);
        List<GatewayClientEntity> clients = new ArrayList<>();
        clients.add(client);

        expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);

        expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_LOCAL_DOMAIN_ADDRESS_DNS)).andReturn(true);
        expect(parameterService.getParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_DNS_GATE)).andReturn("DNSIMPLE");
        expect(Utils.isBlank("DNSIMPLE")).andReturn(false);

        expect(client.getLocalDomainRecordId()).andReturn(null);

        long now = 123456;
        String name = "testDomainName";

        expect(systemSupport.currentTimeMillis()).andReturn(now);
        expect(DigestUtils.md5Hex("testMac_123456")).andReturn(name);

        expect(dnsimpleGate.createRecord(name, publicIp)).andReturn(null);

        expect(client.getMac()).andReturn(mac);

        replayAll();

        Map<DomainService.Param, Object> params = new HashMap<>();
        domainService.setUpDomain(mac, publicIp, DomainService.Type.LOCAL, params);

        verifyAll();
    }

    @Test
    public void testSetUpLocalDomainWithDnsimpleWithPreviousDomainAndChangedPublicIpSuccessfully() {
        String mac = "testMac";
        String publicIp = "11.11.11.11";
        Integer domainRecorId = 23;

        GatewayClientEntity client = createMock(GatewayClientEntity.class);
        List<GatewayClientEntity> clients = new ArrayList<>();
        clients.add(client);

        expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);

        expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_LOCAL_DOMAIN_ADDRESS_DNS)).andReturn(true);
        expect(parameterService.getParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_DNS_GATE)).andReturn("DNSIMPLE");
        expect(Utils.isBlank("DNSIMPLE")).andReturn(false);

        expect(client.getLocalDomainRecordId()).andReturn(domainRecorId);
        DnsimpleGate.Record record = createMock(DnsimpleGate.Record.class);
        expect(dnsimpleGate.getRecord(domainRecorId)).andReturn(record);
        String changedPublicIp = "11.11.11.12";
        expect(record.getContent()).andReturn(changedPublicIp);
        // The second read of the local id supplies the argument for deleteRecord.
        expect(client.getLocalDomainRecordId()).andReturn(domainRecorId);
        expect(dnsimpleGate.deleteRecord(domainRecorId)).andReturn(true);

        long now = 123456;
        String name = "testDomainName";

        expect(systemSupport.currentTimeMillis()).andReturn(now);
        expect(DigestUtils.md5Hex("testMac_123456")).andReturn(name);
        expect(dnsimpleGate.createRecord(name, publicIp)).andReturn(record);

        String addressDns = "testAddressDns";
        expect(dnsimpleGate.getAddress(name)).andReturn(addressDns);

        Integer recordId = 1;
        expect(record.getId()).andReturn(recordId);
        // anyTimes on the MAC read, as on the public changed-IP path.
        expect(client.getMac()).andReturn(mac).anyTimes();

        client.setLocalAddressDns(addressDns);
        client.setLocalDomainRecordId(recordId);

        expect(gatewayClientDAO.store(client)).andReturn(client);

        replayAll();

        Map<DomainService.Param, Object> params = new HashMap<>();
        domainService.setUpDomain(mac, publicIp, DomainService.Type.LOCAL, params);

        verifyAll();
    }

    // LOCAL with unchanged IP. params is a mock with no recorded get, which proves that the LOCAL
    // set-up never reads params.
    @Test
    public void testSetUpLocalDomainWithDnsimpleWithPreviousDomainAndUnchangedPublicIpSuccessfully() {
        String mac = "testMac";
        String publicIp = "11.11.11.11";

        Map<DomainService.Param, Object> params = createMock(HashMap.class);
        Integer domainRecordId = 23;

        GatewayClientEntity client = createMock(GatewayClientEntity.class);
        List<GatewayClientEntity> clients = new ArrayList<>();
        clients.add(client);

        expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);

        expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_LOCAL_DOMAIN_ADDRESS_DNS)).andReturn(true);
        expect(parameterService.getParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_DNS_GATE)).andReturn("DNSIMPLE");
        expect(Utils.isBlank("DNSIMPLE")).andReturn(false);

        expect(client.getLocalDomainRecordId()).andReturn(domainRecordId);
        DnsimpleGate.Record record = createMock(DnsimpleGate.Record.class);
        expect(dnsimpleGate.getRecord(domainRecordId)).andReturn(record);
        expect(record.getContent()).andReturn(publicIp);
        // As on the public path, the id is read twice before the kept values are written back.
        expect(client.getLocalDomainRecordId()).andReturn(domainRecordId);

        String dnsAddress = "testDnsAddress";
        // The kept local address is taken from the client and written back unchanged, with no gate
        // call.
        expect(client.getLocalAddressDns()).andReturn(dnsAddress);

        client.setLocalDomainRecordId(domainRecordId);
        client.setLocalAddressDns(dnsAddress);

        expect(gatewayClientDAO.store(client)).andReturn(client);

        replayAll();

        domainService.setUpDomain(mac, publicIp, DomainService.Type.LOCAL, params);

        verifyAll();
    }

    // The local record id 23 cannot be fetched (getRecord returns null), so a new record is
    // created without any delete.
    @Test
    public void testSetUpLocalDomainWithDnsimpleWithPreviousDomainNotFound() {
        String mac = "testMac";
        String publicIp = "11.11.11.11";

        // An unread mock map again, so any params access on the LOCAL path fails.
        Map<DomainService.Param, Object> params = createMock(HashMap.class);
        Integer domainRecorId = 23;
        GatewayClientEntity client = createMock(GatewayClientEntity.class);
        List<GatewayClientEntity> clients = new ArrayList<>();
        clients.add(client);

        expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);

        expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_LOCAL_DOMAIN_ADDRESS_DNS)).andReturn(true);
        expect(parameterService.getParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_DNS_GATE)).andReturn("DNSIMPLE");
        expect(Utils.isBlank("DNSIMPLE")).andReturn(false);

        expect(client.getLocalDomainRecordId()).andReturn(domainRecorId);
        DnsimpleGate.Record record = createMock(DnsimpleGate.Record.class);

        expect(dnsimpleGate.getRecord(domainRecorId)).andReturn(null);

        long now = 123456;
        String name = "testDomainName";

        expect(systemSupport.currentTimeMillis()).andReturn(now);
        expect(DigestUtils.md5Hex("testMac_123456")).andReturn(name);

        expect(dnsimpleGate.createRecord(name, publicIp)).andReturn(record);

        String addressDns = "testAddressDns";
        expect(dnsimpleGate.getAddress(name)).andReturn(addressDns);

        Integer recordId = 1;
        expect(record.getId()).andReturn(recordId);
        expect(client.getMac()).andReturn(mac);

        client.setLocalAddressDns(addressDns);
        client.setLocalDomainRecordId(recordId);

        expect(gatewayClientDAO.store(client)).andReturn(client);

        replayAll();

        domainService.setUpDomain(mac, publicIp, DomainService.Type.LOCAL, params);

        verifyAll();
    }

    // PUBLIC with the COMM_SERVER gate and a stored UPnP address that isBlank reports as blank. A
    // name is generated, its address comes from domainNameService, the name is registered with
    // createRecord(name, mac, PUBLIC), and the client gets the new address and a null record id.
    @Test
    public void testSetUpPublicDomainWithCommServerWithoutPreviousDomainNotFound() {
        String mac = "testMac";
        String publicIp = "11.11.11.11";
        Integer upnpPort = 15_800;
        String upnpReason = "testReason";

        Map<DomainService.Param, Object> params = createMock(HashMap.class);
        GatewayClientEntity client = createMock(GatewayClientEntity.class);
        List<GatewayClientEntity> clients = new ArrayList<>();
        clients.add(client);

        expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);

        expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_UPNP_ADDRESS_DNS)).andReturn(true);
        expect(parameterService.getParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_DNS_GATE)).andReturn("COMM_SERVER");
        expect(Utils.isBlank("COMM_SERVER")).andReturn(false);

        // isBlank is stubbed to true. The stubbed result, not the string itself, is what picks the
        // new-name branch.
        String oldAddress = "";
        expect(client.getUpnpAddress()).andReturn(oldAddress);
        expect(Utils.isBlank(oldAddress)).andReturn(true);

        long now = 123456;
        String name = "testDomainName";

        // The MAC must be read exactly twice on this path. A third read or a missing read fails.
        expect(client.getMac()).andReturn(mac).times(2);
        expect(systemSupport.currentTimeMillis()).andReturn(now);
        expect(DigestUtils.md5Hex("testMac_123456")).andReturn(name);

        String newAddress = "newAddress";
        // The address comes from domainNameService.getAddress by name. publicIp is not passed to
        // any comm-server call recorded in this test.
        expect(domainNameService.getAddress(name)).andReturn(newAddress);

        // Registration passes the MAC and the PUBLIC address type, not an IP.
        expect(domainNameService.createRecord(name, mac, DomainName.AddressType.PUBLIC)).andReturn(true);

        client.setUpnpAddress(newAddress);
        // With COMM_SERVER the client's record id is expected to be set to null, since no DNS-gate
        // record id is involved.
        client.setDomainRecordId(null);

        expect(params.get(DomainService.Param.UPNP_PORT)).andReturn(upnpPort);
        client.setUpnpPort(upnpPort);

        expect(params.get(DomainService.Param.REASON)).andReturn(upnpReason);
        client.setUpnpReason(upnpReason);

        expect(gatewayClientDAO.store(client)).andReturn(client);

        replayAll();

        domainService.setUpDomain(mac, publicIp, DomainService.Type.PUBLIC, params);

        verifyAll();
    }

    // PUBLIC with COMM_SERVER and a non-blank stored address. getRecord(address) returns null, so
    // the name is recovered from the address with getName and registered again. The client keeps
    // the same address, and neither the clock nor md5Hex is called.
    @Test
    public void testSetUpPublicDomainWithCommServerWithPreviousDomain() {
        String mac = "testMac";
        String publicIp = "11.11.11.11";
        Integer upnpPort = 15_800;
        String upnpReason = "testReason";

        Map<DomainService.Param, Object> params = createMock(HashMap.class);
        GatewayClientEntity client = createMock(GatewayClientEntity.class);
        List<GatewayClientEntity> clients = new ArrayList<>();
        clients.add(client);

        expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);

        expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_UPNP_ADDRESS_DNS)).andReturn(true);
        expect(parameterService.getParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_DNS_GATE)).andReturn("COMM_SERVER");
        expect(Utils.isBlank("COMM_SERVER")).andReturn(false);

        String address = "testAddress";
        expect(client.getUpnpAddress()).andReturn(address);
        expect(Utils.isBlank(address)).andReturn(false);
        // A null result from getRecord leads to re-registration under the recovered name rather
        // than generating a new one.
        expect(domainNameService.getRecord(address)).andReturn(null);

        expect(client.getMac()).andReturn(mac);

        String name = "testName";
        // The name comes from the stored address, so the re-created record keeps the client's
        // existing DNS name.
        expect(domainNameService.getName(address)).andReturn(name);

        expect(domainNameService.createRecord(name, mac, DomainName.AddressType.PUBLIC)).andReturn(true);

        // The address written back is the one that was read, "testAddress", with the record id set
        // to null.
        client.setUpnpAddress(address);
        client.setDomainRecordId(null);

        expect(params.get(DomainService.Param.UPNP_PORT)).andReturn(upnpPort);
        client.setUpnpPort(upnpPort);

        expect(params.get(DomainService.Param.REASON)).andReturn(upnpReason);
        client.setUpnpReason(upnpReason);

        expect(gatewayClientDAO.store(client)).andReturn(client);

        replayAll();

        domainService.setUpDomain(mac, publicIp, DomainService.Type.PUBLIC, params);

        verifyAll();
    }

    // LOCAL with COMM_SERVER and a blank stored local address. It mirrors the public case, but
    // uses the LOCAL address type and the local fields, and params is an unread mock.
    @Test
    public void testSetUpLocalDomainWithCommServerWithoutPreviousDomainNotFound() {
        String mac = "testMac";
        String publicIp = "11.11.11.11";

        Map<DomainService.Param, Object> params = createMock(HashMap.class);
        GatewayClientEntity client = createMock(GatewayClientEntity.class);
        List<GatewayClientEntity> clients = new ArrayList<>();
        clients.add(client);

        expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);

        expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_LOCAL_DOMAIN_ADDRESS_DNS)).andReturn(true);
        expect(parameterService.getParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_DNS_GATE)).andReturn("COMM_SERVER");
        expect(Utils.isBlank("COMM_SERVER")).andReturn(false);

        String oldAddress = "";
        expect(client.getLocalAddressDns()).andReturn(oldAddress);
        expect(Utils.isBlank(oldAddress)).andReturn(true);

        long now = 123456;
        String name = "testDomainName";

        expect(client.getMac()).andReturn(mac).times(2);
        expect(systemSupport.currentTimeMillis()).andReturn(now);
        expect(DigestUtils.md5Hex("testMac_123456")).andReturn(name);

        String newAddress = "newAddress";
        expect(domainNameService.getAddress(name)).andReturn(newAddress);

        // The LOCAL address type is what separates this registration from the public one for the
        // same name and MAC.
        expect(domainNameService.createRecord(name, mac, DomainName.AddressType.LOCAL)).andReturn(true);

        client.setLocalAddressDns(newAddress);
        client.setLocalDomainRecordId(null);

        expect(gatewayClientDAO.store(client)).andReturn(client);

        replayAll();

        domainService.setUpDomain(mac, publicIp, DomainService.Type.LOCAL, params);

        verifyAll();
    }

    // LOCAL with COMM_SERVER and an existing local address. The name is recovered with getName and
    // re-registered as LOCAL, and the address is kept.
    @Test
    public void testSetUpLocalDomainWithCommServerWithPreviousDomain() {
        String mac = "testMac";
        String publicIp = "11.11.11.11";

        Map<DomainService.Param, Object> params = createMock(HashMap.class);
        GatewayClientEntity client = createMock(GatewayClientEntity.class);
        List<GatewayClientEntity> clients = new ArrayList<>();
        clients.add(client);

        expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);

        expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_LOCAL_DOMAIN_ADDRESS_DNS)).andReturn(true);
        expect(parameterService.getParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_DNS_GATE)).andReturn("COMM_SERVER");
        expect(Utils.isBlank("COMM_SERVER")).andReturn(false);

        String address = "testAddress";
        expect(client.getLocalAddressDns()).andReturn(address);
        expect(Utils.isBlank(address)).andReturn(false);
        expect(domainNameService.getRecord(address)).andReturn(null);

        expect(client.getMac()).andReturn(mac);

        String name = "testName";
        expect(domainNameService.getName(address)).andReturn(name);

        expect(domainNameService.createRecord(name, mac, DomainName.AddressType.LOCAL)).andReturn(true);

        client.setLocalAddressDns(address);
        client.setLocalDomainRecordId(null);

        expect(gatewayClientDAO.store(client)).andReturn(client);

        replayAll();

        domainService.setUpDomain(mac, publicIp, DomainService.Type.LOCAL, params);

        verifyAll();
    }

    // Success path. The MAC and the public IP are checked for blank first, the gate must be
    // COMM_SERVER, and the first client's UPnP address must be non-blank. That address is turned
    // into a name and registered as PUBLIC, and the method returns true.
    @Test
    public void testNotifyCommServerAboutUpnpDomainAddressSuccessfully() throws Exception {
        String mac = "testMac";
        String publicIp = "testPublicIp";
        String upnpAddress = "testUpnpAddress";
        String domainName = "testDomainName";

        expect(Utils.isBlank(mac)).andReturn(false);
        expect(Utils.isBlank(publicIp)).andReturn(false);

        expect(parameterService.getParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_DNS_GATE)).andReturn("COMM_SERVER");
        expect(Utils.isBlank("COMM_SERVER")).andReturn(false);

        GatewayClientEntity client = createMock(GatewayClientEntity.class);
        // The client list is a mock, so the test fixes that the service calls isEmpty and then
        // reads only index 0.
        @SuppressWarnings("unchecked") List<GatewayClientEntity> clients = createMock(List.class);
        expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
        expect(clients.isEmpty()).andReturn(false);
        expect(clients.get(0)).andReturn(client);

        // Exactly two reads of the UPnP address: one for the blank check and one for getName.
        expect(client.getUpnpAddress()).andReturn(upnpAddress).times(2);
        expect(Utils.isBlank(upnpAddress)).andReturn(false);

        expect(domainNameService.getName(upnpAddress)).andReturn(domainName);

        // The recorded PUBLIC type shows that this notification always registers the UPnP (public)
        // address, never the local one.
        expect(domainNameService.createRecord(domainName, mac, DomainName.AddressType.PUBLIC)).andReturn(true);

        replayAll();

        boolean actual = domainService.notifyCommServerAboutUpnpDomainAddress(mac, publicIp);

        Assert.assertEquals(true, actual);

        verifyAll();
    }

    // The first client's UPnP address is reported blank, so the method returns false without any
    // domainNameService call.
    @Test
    public void testNotifyCommServerAboutUpnpDomainAddressBlankAddress() throws Exception {
        String mac = "testMac";
        String publicIp = "testPublicIp";
        String upnpAddress = "testUpnpAddress";

        expect(Utils.isBlank(mac)).andReturn(false);
        expect(Utils.isBlank(publicIp)).andReturn(false);

        expect(parameterService.getParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_DNS_GATE)).andReturn("COMM_SERVER");
        expect(Utils.isBlank("COMM_SERVER")).andReturn(false);

        GatewayClientEntity client = createMock(GatewayClientEntity.class);
        @SuppressWarnings("unchecked") List<GatewayClientEntity> clients = createMock(List.class);
        expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
        expect(clients.isEmpty()).andReturn(false);
        expect(clients.get(0)).andReturn(client);

        // Only one address read here: once it is blank, it is not read again.
        expect(client.getUpnpAddress()).andReturn(upnpAddress);
        expect(Utils.isBlank(upnpAddress)).andReturn(true);

        replayAll();

        boolean actual = domainService.notifyCommServerAboutUpnpDomainAddress(mac, publicIp);

        Assert.assertEquals(false, actual);

        verifyAll();
    }

    // An empty client list gives false before get(0) is reached. Recording get would make
    // verifyAll fail, because it is never called.
    @Test
    public void testNotifyCommServerAboutUpnpDomainAddressNotFoundAnyClients() throws Exception {
        String mac = "testMac";
        String publicIp = "testPublicIp";

        expect(Utils.isBlank(mac)).andReturn(false);
        expect(Utils.isBlank(publicIp)).andReturn(false);

        expect(parameterService.getParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_DNS_GATE)).andReturn("COMM_SERVER");
        expect(Utils.isBlank("COMM_SERVER")).andReturn(false);

        @SuppressWarnings("unchecked") List<GatewayClientEntity> clients = createMock(List.class);
        expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
        expect(clients.isEmpty()).andReturn(true);

        replayAll();

        boolean actual = domainService.notifyCommServerAboutUpnpDomainAddress(mac, publicIp);

        Assert.assertEquals(false, actual);

        verifyAll();
    }

    // A gate value other than COMM_SERVER gives false before the DAO is queried. No client lookup
    // is recorded.
    @Test
    public void testNotifyCommServerAboutUpnpDomainAddressDnsGateNotCommServer() throws Exception {
        String mac = "testMac";
        String publicIp = "testPublicIp";

        expect(Utils.isBlank(mac)).andReturn(false);
        expect(Utils.isBlank(publicIp)).andReturn(false);

        expect(parameterService.getParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_DNS_GATE)).andReturn("DNSIMPLE");
        expect(Utils.isBlank("DNSIMPLE")).andReturn(false);

        replayAll();

        boolean actual = domainService.notifyCommServerAboutUpnpDomainAddress(mac, publicIp);

        Assert.assertEquals(false, actual);

        verifyAll();
    }

    // A null gate parameter, which isBlank reports as blank, also gives false with no DAO call.
    @Test
    public void testNotifyCommServerAboutUpnpDomainAddressBlankDnsGateParameter() throws Exception {
        String mac = "testMac";
        String publicIp = "testPublicIp";

        expect(Utils.isBlank(mac)).andReturn(false);
        expect(Utils.isBlank(publicIp)).andReturn(false);

        expect(parameterService.getParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_DNS_GATE)).andReturn(null);
        // The mocked isBlank is matched with a null argument, so the service must pass the
        // parameter value through unchanged.
        expect(Utils.isBlank(null)).andReturn(true);

        replayAll();

        boolean actual = domainService.notifyCommServerAboutUpnpDomainAddress(mac, publicIp);

        Assert.assertEquals(false, actual);

        verifyAll();
    }

    // A blank public IP throws IllegalArgumentException. The MAC check runs first and passes, and
    // nothing after the two isBlank calls is recorded.
    @Test(expected = IllegalArgumentException.class)
    public void testNotifyCommServerAboutUpnpDomainAddressBlankPublicIp() throws Exception {
        String mac = "testMac";
        String publicIp = "";

        expect(Utils.isBlank(mac)).andReturn(false);
        expect(Utils.isBlank(publicIp)).andReturn(true);

        replayAll();

        boolean actual = domainService.notifyCommServerAboutUpnpDomainAddress(mac, publicIp);

        Assert.assertEquals(false, actual);

        verifyAll();
    }

    // A blank MAC throws at once. Only one isBlank call is recorded, so the public IP is not
    // checked after the MAC fails.
    @Test(expected = IllegalArgumentException.class)
    public void testNotifyCommServerAboutUpnpDomainAddressBlankMac() throws Exception {
        String mac = "";
        String publicIp = "testPublicIp";

        expect(Utils.isBlank(mac)).andReturn(true);

        replayAll();

        boolean actual = domainService.notifyCommServerAboutUpnpDomainAddress(mac, publicIp);

        Assert.assertEquals(false, actual);

        verifyAll();
    }

    // Teardown for PUBLIC makes no DNS or domain-name calls. It only copies the port and reason
    // from params onto the looked-up client and stores it.
    @Test
    public void testTearDownForPublicType() {
        String mac = "testMac";
        Integer upnpPort = 15_800;
        String upnpReason = "testReason";

        Map<DomainService.Param, Object> params = createMock(HashMap.class);
        GatewayClientEntity client = createMock(GatewayClientEntity.class);
        List<GatewayClientEntity> clients = new ArrayList<>();
        clients.add(client);

        expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);

        // Teardown reads the same two params keys as set-up, in the same way, through the mocked
        // map.
        expect(params.get(DomainService.Param.UPNP_PORT)).andReturn(upnpPort);
        client.setUpnpPort(upnpPort);

        expect(params.get(DomainService.Param.REASON)).andReturn(upnpReason);
        client.setUpnpReason(upnpReason);

        expect(gatewayClientDAO.store(client)).andReturn(client);

        replayAll();

        domainService.tearDownDomain(mac, DomainService.Type.PUBLIC, params);

        verifyAll();
    }

    // Teardown for LOCAL: no expectation is recorded on any mock, so the call must not touch the
    // DAO, params, the gates or the static helpers.
    @Test
    public void testTearDownForLocalType() {
        String mac = "testMac";

        Map<DomainService.Param, Object> params = createMock(HashMap.class);

        // With nothing recorded, replay makes every mock reject any call, and verifyAll passes
        // only if none was made.
        replayAll();

        domainService.tearDownDomain(mac, DomainService.Type.LOCAL, params);

        verifyAll();
    }
}
