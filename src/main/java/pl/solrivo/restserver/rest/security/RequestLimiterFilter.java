/*
 * Rejects requests whose declared Content-Length exceeds a size limit read from ParameterService,
 * with a default of 1048576 bytes (1 MiB). init loads the limit once after injection, and
 * refreshParameters reloads it on a fixed delay whose first run is also held back by the same
 * delay, 300000 ms when unset. doFilter passes a request on when the limit is negative or the
 * header is absent. It answers 413 for an oversized length and 400 for a non-numeric header.
 */
package pl.solrivo.restserver.rest.security;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.filter.GenericFilterBean;

import pl.solrivo.restserver.service.ParameterService;

@Service
public class RequestLimiterFilter extends GenericFilterBean {

	@Autowired
	private ParameterService parameterService;

	private int contentLimitSize;
	private static final int DEFAULT_LIMIT_SIZE = 1024 * 1024;

	@PostConstruct
	private void init() {
		refreshParameters();
	}

	@Scheduled(fixedDelayString = "${requestLimiterFilter.sleep[ms]:300000}", initialDelayString = "${requestLimiterFilter.sleep[ms]:300000}")
	public void refreshParameters() {
		contentLimitSize = parameterService.getIntegerParameterValue(
				ParameterService.ParameterCode.HTTP_REQUEST_CONTENT_LIMIT,
				DEFAULT_LIMIT_SIZE);
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;

		// A negative parameter value switches the check off entirely; zero still applies and
		// rejects any positive Content-Length.
		if (contentLimitSize < 0) {
			logger.trace("RequestLimiterFilter is disabled");
			chain.doFilter(req, resp);
			return;
		}

		String lengthHeader = req.getHeader("Content-Length");
		// Requests without the header, such as chunked ones, are passed on unchecked, because
		// their body size is not known here.
		if (lengthHeader == null) {
			logger.trace("RequestLimiterFilter lengthHeader is null");
			chain.doFilter(req, resp);
			return;
		}

		try {
			Long contentLength = Long.parseLong(lengthHeader);
			// Example: with the limit at 1048576, a header of 1048577 gets 413, while a length
			// equal to the limit passes.
			if (contentLength > contentLimitSize) {
				logger.trace("Request rejected. Content-Length is to big: "
						+ contentLength + "/" + contentLimitSize);
				resp.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
				return;
			}
		} catch (NumberFormatException e) {
			// Non-numeric values and values too large for a long both throw NumberFormatException
			// and end here with 400.
			logger.trace("Invalid value in Content-Length: " + lengthHeader, e);
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		chain.doFilter(req, resp);
	}

}
