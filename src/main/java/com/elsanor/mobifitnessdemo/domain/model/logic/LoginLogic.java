/*
 * Sign-in operations: listing and choosing auth types, password login, account recovery,
 * registration and code confirmation, each delivered as an Observable.
 */
package com.elsanor.mobifitnessdemo.domain.model.logic;

import com.elsanor.mobifitnessdemo.api.models.Customer;
import com.elsanor.mobifitnessdemo.api.models.settings.ConfirmSmsInfo;
import com.elsanor.mobifitnessdemo.domain.model.entity.AuthTypes;

import rx.Observable;

public interface LoginLogic {
    Observable<AuthTypes> getAuthTypes();

    Observable<AuthTypes.SelectedAuthType> getSelectedAuthType();

    Observable<Boolean> setSelectedAuthType(String type);

    Observable<Boolean> login(String login, String password);

    Observable<Boolean> recoverAccount(String phone);

    Observable<Boolean> register(String card, Customer customer);

    /**
     * ConfirmSmsInfo tells whether the account still needs registering and with which card.
     */
    Observable<ConfirmSmsInfo> confirmSmsCode(String smsCode);
}
