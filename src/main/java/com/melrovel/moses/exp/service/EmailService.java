/*
 * Sends one plain-text mail to a fixed, configured receiver, with the server, credentials and
 * addresses injected from properties. Sending runs asynchronously through Spring's @Async, and
 * failures are only logged, so callers get no result or exception.
 */
package com.melrovel.moses.exp.service;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.MultiPartEmail;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * @Description 邮件服务
 **/
@Service
public class EmailService {

    private static final Logger log = LoggerFactory.getLogger(EmailService.class);

    @Value("${email_sender_account}")
    private String senderAccountName;

    @Value("${email_sender}")
    private String sender;

    @Value("${email_password}")
    private String password;

    @Value("${sender_name}")
    private String senderName;

    @Value("${email_host}")
    private String emailHost;

    @Value("${email_receiver_name}")
    private String receiverName;

    @Value("${email_receiver}")
    private String receiver;

    @Value("${melrovel.email.mark}")
    private String mark;

    @Value("${spring.application.name}")
    private String siteName;

    @Async
    public void sendSimpleEmail(String subject, String content) {
        // The mark is appended and the application name prepended, so subject Alert with mark test
        // and name moses becomes [moses]Alert[test].
        if (StringUtils.isNotBlank(mark)) {
            subject = subject + "[" + mark + "]";
        }
        if (StringUtils.isNotBlank(siteName)) {
            subject = "[" + siteName + "]" + subject;
        }

        // A new message on each call, so concurrent async sends share no message state.
        MultiPartEmail email = new MultiPartEmail();
        try {
            email.setHostName(emailHost);
            email.setAuthentication(senderAccountName, password);
            email.setCharset("UTF-8");
            email.setFrom(sender, senderName, "UTF-8");
            email.addTo(receiver, receiverName, "UTF-8");
            email.setSubject(subject);
            email.setMsg(content);
            email.send();
            log.error("发送邮件[{}] to {} 成功", subject, receiverName);
        } catch (Exception e) {
            // Invalid addresses make setFrom or addTo throw EmailException, which ends up in this
            // same log-only path.
            log.error("发送邮件[{}] to {}, e {} 失败", subject, receiverName, e);
        }
    }
}
