/*
 * Exports users between two yyyy-MM-dd dates. The framework binds fromDate and toDate, exportUsers
 * checks their order, and the handler's byte stream is kept in decodedInputCsv for the result to
 * read through its getter.
 */
package com.calsator.action;

import com.calsator.handler.UserManagementHandler;
import com.calsator.util.Messages;
import com.opensymphony.xwork2.ActionSupport;
import com.opensymphony.xwork2.Preparable;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserManagementAction extends ActionSupport implements Preparable {

	static final Logger LOGGER = LogManager.getLogger(UserManagementAction.class);
	private static final long serialVersionUID = 1L;
	private ByteArrayInputStream decodedInputCsv;
	private UserManagementHandler userManagementHandler;
	private String fromDate;
	private String toDate;

	@Override
	public void prepare() throws Exception {
	}

	public String showExportUsers() {
		return "SUCCESS";
	}

	public String exportUsers() {

		LOGGER.debug("Exporting Users");
		try {
			System.out.println("FromData: " + fromDate);
			System.out.println("ToDate: " + toDate);
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// A start date after the end date is rejected, while equal dates pass. A null or
			// unparseable date throws and lands in the generic export error below.
			if (dateFormat.parse(fromDate).after(dateFormat.parse(toDate))) {

				addActionError(Messages.getMessage("export.date.error"));
				return "INPUT";
			}
			// Set only on success. Both error paths return INPUT and leave the field as it was.
			decodedInputCsv = userManagementHandler.getUsersInByteArray(fromDate, toDate);

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			addActionError(Messages.getMessage("gateway.csv.export.error"));
			return "INPUT";
		}

		return "SUCCESS";
	}

	public ByteArrayInputStream getDecodedInputCsv() {
		return decodedInputCsv;
	}

	public void setDecodedInputCsv(ByteArrayInputStream decodedInputCsv) {
		this.decodedInputCsv = decodedInputCsv;
	}

	public void setUserManagementHandler(UserManagementHandler userManagementHandler) {
		this.userManagementHandler = userManagementHandler;
	}

	public String getFromDate() {
		return fromDate;
	}

	public void setFromDate(String fromDate) {
		this.fromDate = fromDate;
	}

	public String getToDate() {
		return toDate;
	}

	public void setToDate(String toDate) {
		this.toDate = toDate;
	}

}
