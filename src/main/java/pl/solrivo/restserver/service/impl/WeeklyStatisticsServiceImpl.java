/*
 * Builds and emails a weekly report on the daily statistics of the previous Monday-to-Sunday week,
 * on a cron schedule that defaults to Mondays at 05:00. generate reads the recipients from a
 * parameter and stops early when none are configured or MasterInhibitor forbids master tasks.
 * Otherwise it fills the email template with each day's values, using zero reports for days
 * without data, and attaches a CSV of every stored daily report. Any exception is logged and
 * swallowed, so the scheduled method always returns normally. DATE_FORMAT is one static instance
 * shared by every formatting call.
 */
package pl.solrivo.restserver.service.impl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.mail.Message;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.solrivo.restserver.db.dao.DailyReportDAO;
import pl.solrivo.restserver.db.dao.EmailTemplateDAO;
import pl.solrivo.restserver.db.main.DailyReportEntity;
import pl.solrivo.restserver.db.main.EmailTemplateEntity;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.WeeklyStatisticsService;
import pl.solrivo.restserver.service.notification.EmailGate;
import pl.solrivo.restserver.service.notification.impl.EmailGateImpl;
import pl.solrivo.restserver.util.MasterInhibitor;
import pl.solrivo.restserver.util.Range;

@Service
public class WeeklyStatisticsServiceImpl implements WeeklyStatisticsService {
	
	private static final Logger log = Logger.getLogger(WeeklyStatisticsServiceImpl.class);

	/**
	 * The day is written without padding and the month is padded to two digits, followed by the
	 * four-digit year.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("d/MM/yyyy");
	
	/**
	 * getCsvName replaces %DATE% with the date of the last report, formatted as yyyyMMdd.
	 */
	private static final String CSV_NAME = "NAS Report %DATE%.csv";
	
    private ParameterService parameterService;

    private DailyReportDAO dailyReportDAO;

    private EmailTemplateDAO emailTemplateDAO;

    private EmailGate emailGate;

    @Autowired
    @Required
    public void setParameterService(ParameterService parameterService) {
        this.parameterService = parameterService;
    }

    @Autowired
    @Required
    public void setDailyReportDAO(DailyReportDAO dailyReportDAO) {
        this.dailyReportDAO = dailyReportDAO;
    }

    @Autowired
    @Required
    public void setEmailTemplateDAO(EmailTemplateDAO emailTemplateDAO) {
        this.emailTemplateDAO = emailTemplateDAO;
    }

    @Autowired
    @Required
    public void setEmailGate(EmailGate emailGate) {
        this.emailGate = emailGate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Scheduled(cron = "${statistics.weekly.schedule:0 0 5 * * MON}")
	public void generate() {
		try{
            EmailGateImpl.Message.Recipients recipients = getRecipients();
            // Null recipients means the parameter is blank or unset; either condition ends the run
            // quietly at debug level, without touching the database.
            if (recipients == null || !MasterInhibitor.canPerformMasterTask()) {
                log.debug("Sending statistics is disabled");
                return;
            }

			Range<Date> previousWeekRange = getPreviousWeekDateRange();
			log.info("Sending statistics for " + previousWeekRange);
			
			EmailGateImpl.Message message = new EmailGateImpl.Message();
            message.setHtml(true);
            message.setRecipients(recipients);

            // The pair's key becomes the subject and its value the HTML body.
            Pair<String,String> emailTexts = getEmailTexts(previousWeekRange);
            message.setSubject(emailTexts.getKey());
            message.setText(emailTexts.getValue());
            // The attachment covers all stored reports, not only the week in the range.
            message.addAttachment(getDailyReportsAttachment());

            emailGate.send(message);
		}catch(Exception ex){
			log.warn("Failed to generate weekly statistics: " + ex.getMessage());
			if(log.isDebugEnabled()) ex.printStackTrace();
		}
	}

    /**
     * Returns null when the parameter is blank or absent; a null default is passed in. Otherwise
     * the value is parsed, and a malformed value throws IllegalArgumentException, which generate
     * catches and logs.
     */
    public EmailGateImpl.Message.Recipients getRecipients() {
        String recipients = parameterService.getParameterValue(
                ParameterService.ParameterCode.WEEKLY_STATISTICS_RECIPIENTS, null);
        return StringUtils.isBlank(recipients) ? null : parseRecipients(recipients);
    }

    /**
     * Standard email recipient format is <recipient-type>:<recipient-email-address>
     *
     * To point out more than one recipient please use such format:
     * <recipient-type>:<recipient-email-address>;<recipient-type>:<recipient-email-address>...
     */
    private EmailGateImpl.Message.Recipients parseRecipients(String text){
        EmailGateImpl.Message.Recipients recipients = new EmailGateImpl.Message.Recipients();
        if(StringUtils.isBlank(text)){
            return recipients;
        }

        // Example: "to:A;cc:B" yields one TO and one CC recipient. A trailing semicolon is ignored
        // because split drops trailing empty parts, but an empty part in the middle fails the
        // length check below.
        String[] pairs = text.split(";");

        for (String pair : pairs) {
            // Each entry must split into exactly two non-empty-ended parts. An address containing
            // another colon, or an entry like "to:", is rejected. Parts are not trimmed, so spaces
            // stay in the address.
            String[] recipient = pair.split(":");
            if (recipient.length != 2) {
                throw new IllegalArgumentException("Unexpected recipient format");
            }
            recipients.addRecipient(parseRecipientType(recipient[0]), recipient[1]);
        }

        return recipients;
    }

    /**
     * Can parse javax.mail.Message.RecipientType from string. Doesn't depend on case.
     */
    private static Message.RecipientType parseRecipientType(String recipientType){
        if (StringUtils.isBlank(recipientType)) {
            throw new IllegalArgumentException("blank recipient type");
        }

        // The type is not trimmed, so " to" with a leading space falls through to the exception.
        if (recipientType.equalsIgnoreCase("to")) {
            return Message.RecipientType.TO;
        }
        if (recipientType.equalsIgnoreCase("cc")) {
            return Message.RecipientType.CC;
        }
        if (recipientType.equalsIgnoreCase("bcc")) {
            return Message.RecipientType.BCC;
        }

        throw new IllegalArgumentException("Unexpected recipient type: " + recipientType);
    }

	/**
	 * After trimming the time to midnight, set() moves to the Monday of the current week, and
	 * subtracting seven days gives the previous Monday at 00:00:00.000. Adding seven days and
	 * removing one millisecond gives the following Sunday at 23:59:59.999. The week that set()
	 * resolves against follows the default locale's first day of the week; on the default Monday
	 * schedule, this Monday is the current day.
	 */
	private static Range<Date> getPreviousWeekDateRange(){
		Calendar calendar = new GregorianCalendar();
		trimTime(calendar);

		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		calendar.add(Calendar.DAY_OF_WEEK, -7);
		Date startDate = calendar.getTime();
		calendar.add(Calendar.DAY_OF_WEEK, 7);
		calendar.add(Calendar.MILLISECOND, -1);

		return new Range<Date>(startDate, calendar.getTime());
	}
	
	/**
	 * Clears the time fields in the calendar's default time zone, leaving midnight of the same
	 * day.
	 */
	private static void trimTime(Calendar calendar){
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

    /**
     * Only the English template under the fixed code is used. A missing template throws, and
     * generate catches that, so no email is sent.
     */
    private Pair<String, String> getEmailTexts(Range<Date> range) {
        EmailTemplateEntity template = emailTemplateDAO.findEmailTemplateByEmailCodeAnLanguage("NAS_WEEKLY_REPORTS", "en");

        if(template == null){
            throw new NullPointerException("template");
        }
        String subject = getEmailSubject(template.getSubject(), range);
        String body = getEmailBody(template.getBodyHtml(), range);
        return new ImmutablePair<>(subject, body);
    }

    /**
     * String.replace swaps every occurrence, so a placeholder may appear more than once.
     */
    private String getEmailSubject(String template, Range<Date> range){
        return template
                .replace("%START_DATE%", DATE_FORMAT.format(range.getStartValue()))
                .replace("%END_DATE%", DATE_FORMAT.format(range.getEndValue()));
    }

    /**
     * The per-day placeholders are numbered by position in the list returned by getReports.
     * Example: the third report's connected devices value replaces %CONNECTED_STARGATES_2%.
     * Placeholders numbered beyond the list length stay in the text unchanged.
     */
    private String getEmailBody(String template, Range<Date> range) {

        template = template.replace("%START_DATE%", DATE_FORMAT.format(range.getStartValue()));
        template = template.replace("%END_DATE%", DATE_FORMAT.format(range.getEndValue()));

        int index = 0;
        for (DailyReportEntity report : getReports(range)) {
            template = template.replace("%DATE_" + index + "%", DATE_FORMAT.format(report.getDate()));
            template = template.replace("%CONNECTED_STARGATES_" + index + "%", String.valueOf(report.getConnectedDevices()));
            template = template.replace("%REQUESTS_FROM_APPS_" + index + "%", String.valueOf(report.getReqeusts()));
            template = template.replace("%CREATED_ACCOUNTS_" + index + "%", String.valueOf(report.getCreatedAccounts()));
            template = template.replace("%ACTIVE_ACCOUNTS_" + index + "%", String.valueOf(report.getActiveAccounts()));
            template = template.replace("%UNPAIRINGS_" + index + "%", String.valueOf(report.getUnpairings()));
            index++;
        }
        return template;
    }

    /**
     * Walks every calendar day from start to end and inserts a zero report at the current position
     * when no report matches that day. The resulting order follows the days only if the DAO list
     * is already sorted by date. Example: with only a Tuesday report, Monday's empty report goes
     * in at 0, Tuesday stays at 1, and empty reports fill 2 to 6, giving seven entries.
     */
    private List<DailyReportEntity> getReports(Range<Date> range) {
        List<DailyReportEntity> reports = dailyReportDAO.getAllReportsInRange(range);

        int index = 0;
        Date date = null;
        do {
            date = date == null ? range.getStartValue() : nextDayDate(date);
            if (!haveReportForDate(reports, date)) {
                reports.add(index, getEmptyReport(date));
            }
            index++;
        } while (!DateUtils.isSameDay(date, range.getEndValue()));

        return reports;
    }

    private DailyReportEntity getEmptyReport(Date date){
        DailyReportEntity report = new DailyReportEntity();
        report.setDate(date);
        report.setConnectedDevices(0L);
        report.setReqeusts(0L);
        report.setCreatedAccounts(0L);
        report.setActiveAccounts(0L);
        report.setUnpairings(0L);
        return  report;
    }

    /**
     * Compares calendar days only, so a report time later in the day still matches.
     */
    private boolean haveReportForDate(List<DailyReportEntity> reports, Date date) {
        for (DailyReportEntity report : reports) {
            if (DateUtils.isSameDay(report.getDate(), date)) {
                return true;
            }
        }
        return false;
    }

    /**
     * add() carries over month and year boundaries, so the last day of a month moves to the first
     * of the next.
     */
    private Date nextDayDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_YEAR, 1);
        return new Date(c.getTimeInMillis());
    }

    private EmailGateImpl.Message.Attachment getDailyReportsAttachment() throws Exception {
        List<DailyReportEntity> reports = dailyReportDAO.getAllReports();
        return new EmailGateImpl.Message.Attachment(getCsvName(reports), getCsvFile(reports));
    }

    /**
     * The file name takes the date of the list's last element, or the current date when the list
     * is empty.
     */
    private String getCsvName(List<DailyReportEntity> reports){
        DailyReportEntity report = getLastDailyReport(reports);
        Date date = report == null ? new Date() : report.getDate();
        return CSV_NAME.replace("%DATE%", new SimpleDateFormat("yyyyMMdd").format(date));
    }

    private DailyReportEntity getLastDailyReport(List<DailyReportEntity> reports){
        if(reports.isEmpty()) return null;

        if(reports.size() == 1) return reports.get(0);

        return reports.get(reports.size() - 1);
    }

    /**
     * Writes a temporary file whose name is built from the current time, using RFC 4180 formatting
     * with ';' as delimiter. It holds the header row and then one row per report, and is returned
     * after the writer and printer are closed.
     */
    private File getCsvFile(List<DailyReportEntity> statistics) throws IOException {
        File file = null;
        FileWriter writer = null;
        CSVPrinter printer = null;
        try {
            file = File.createTempFile("nasWeekStatistics_" + System.currentTimeMillis(), ".csv");
            writer = new FileWriter(file);
            printer = new CSVPrinter(writer, CSVFormat.RFC4180.withDelimiter(';'));

            //write header
            printer.printRecord(getHeader());

            //write records
            for (DailyReportEntity report : statistics) {
                printer.printRecord(getRecord(report));
            }

        } finally {
            writer.flush();
            writer.close();
            printer.close();
        }
        return file;
    }

    /**
     * The column order must match the value order in getRecord.
     */
    private List<Object> getHeader() {
        List<Object> record = new ArrayList<>();
        record.add("Date");
        record.add("Connected Gateways");
        record.add("Requests from Apps to server");
        record.add("Created accounts");
        record.add("Active accounts past 7 days");
        record.add("Unpairings");
        return record;
    }

    /**
     * The date uses the shared DATE_FORMAT, as in the email body, and the counters are written as
     * their raw values.
     */
    private List<Object> getRecord(DailyReportEntity report) {
        List<Object> record = new ArrayList<>();
        record.add(DATE_FORMAT.format(report.getDate()));
        record.add(report.getConnectedDevices());
        record.add(report.getReqeusts());
        record.add(report.getCreatedAccounts());
        record.add(report.getActiveAccounts());
        record.add(report.getUnpairings());
        return record;
    }
}
