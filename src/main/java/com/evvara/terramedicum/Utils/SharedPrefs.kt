package com.evvara.terramedicum.Utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Each accessor pair reads and writes one key in one private preferences file. Renaming a key
 * string drops the stored value, because the getter then falls back to its default.
 */
class SharedPrefs(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("com.evvara.terramedicum.prefs", Context.MODE_PRIVATE)


    fun getEnableSwitchServer(): Int? {
        // Returns 0 when the key was never set. The Int? type never actually carries null here.
        return this.prefs.getInt("enable_switch_server", 0)
    }

    fun setEnableSwitchServer(value: Int?) {
        // The value must not be null, because `!!` throws NullPointerException before anything is
        // written.
        this.prefs.edit().putInt("enable_switch_server", value!!).apply()
    }

    fun getTestingUrl(): String? {
        return this.prefs.getString("testing_url", "https://www.testing-host.example")
    }

    fun setTestingUrl(value: String?) {
        // Passing null to putString removes the key, so later reads fall back to the default URL.
        this.prefs.edit().putString("testing_url", value).apply()
    }

    fun getUserId(): String? {
        // Returns "0" when no user id has been stored.
        return this.prefs.getString("userId", "0")
    }

    fun setUserId(value: String?) {
        // A null value removes the key, after which getUserId returns "0".
        this.prefs.edit().putString("userId", value).apply()
    }

    fun getToken(): String? {
        return this.prefs.getString("token", "0")
    }

    fun setToken(value: String?) {
        // A null value removes the key, after which getToken returns "0".
        this.prefs.edit().putString("token", value).apply()
    }

    fun getDictionaryVersion(): String? {
        return this.prefs.getString("dictionary_version", "0")
    }

    fun setDictionaryVersion(value: String?) {
        this.prefs.edit().putString("dictionary_version", value).apply()
    }

    fun getTermsConditions(): Boolean? {
        // Defaults to true until a value is stored, unlike the disclaimer-dismissed flags below,
        // which default to false.
        return this.prefs.getBoolean("terms_conditions", true)
    }

    fun setTermsConditions(value: Boolean?) {
        // A null value throws NullPointerException from `!!`. The Boolean? parameter type does not
        // make null acceptable.
        this.prefs.edit().putBoolean("terms_conditions", value!!).apply()
    }

    fun getHideBenchmarkFullInfo(): Boolean? {
        return this.prefs.getBoolean("benchmark_full_info", true)
    }

    fun setHideBenchmarkFullInfo(value: Boolean?) {
        this.prefs.edit().putBoolean("benchmark_full_info", value!!).apply()
    }

    fun getShowMyQuizzesHint(): Boolean? {
        return this.prefs.getBoolean("show_my_quizzes_hint", true)
    }

    fun setShowMyQuizzesHint(value: Boolean?) {
        this.prefs.edit().putBoolean("show_my_quizzes_hint", value!!).apply()
    }

    fun getCaseAddConditions(): Boolean? {
        return this.prefs.getBoolean("case_add_conditions", true)
    }

    fun setCaseAddConditions(value: Boolean?) {
        this.prefs.edit().putBoolean("case_add_conditions", value!!).apply()
    }

    fun getDrLexDisclaimerDismissed(): Boolean? {
        return this.prefs.getBoolean("dr_lex_disclaimer_dismissed", false)
    }

    fun setDrLexDisclaimerDismissed(value: Boolean?) {
        this.prefs.edit().putBoolean("dr_lex_disclaimer_dismissed", value!!).apply()
    }

    fun getDrLexFirstQuizDescription(): Boolean? {
        return this.prefs.getBoolean("dr_lex_first_quiz_description", false)
    }

    fun setDrLexFirstQuizDescription(value: Boolean?) {
        this.prefs.edit().putBoolean("dr_lex_first_quiz_description", value!!).apply()
    }

    fun getSpecialitiesOpen(): Boolean? {
        return this.prefs.getBoolean("specialities_open", false)
    }

    fun setSpecialitiesOpen(value: Boolean?) {
        this.prefs.edit().putBoolean("specialities_open", value!!).apply()
    }
    fun getFindingsDisclaimer(): Boolean? {
        return this.prefs.getBoolean("findings_disclaimer", true)
    }

    fun setFindingsDisclaimer(value: Boolean?) {
        this.prefs.edit().putBoolean("findings_disclaimer", value!!).apply()
    }
    fun getDiscoverDisclaimer(): Boolean? {
        return this.prefs.getBoolean("discover_disclaimer", true)
    }

    fun setDiscoverDisclaimer(value: Boolean?) {
        this.prefs.edit().putBoolean("discover_disclaimer", value!!).apply()
    }
    fun getYourOpinionsDisclaimer(): Boolean? {
        return this.prefs.getBoolean("your_opinions_disclaimer", true)
    }

    fun setYourOpinionsDisclaimer(value: Boolean?) {
        this.prefs.edit().putBoolean("your_opinions_disclaimer", value!!).apply()
    }
    fun getYourCasesDisclaimer(): Boolean? {
        return this.prefs.getBoolean("your_cases_disclaimer", true)
    }

    fun setYourCasesDisclaimer(value: Boolean?) {
        this.prefs.edit().putBoolean("your_cases_disclaimer", value!!).apply()
    }

    fun getCurrentQuizSpecialization(): String? {
        // Returns "All Specialties" until a specialization is stored.
        return this.prefs.getString("current_quiz_specialization", "All Specialties")
    }

    fun setCurrentQuizSpecialization(value: String?) {
        // Unlike the URL, user id and token setters, this one rejects null with
        // NullPointerException instead of clearing the key.
        this.prefs.edit().putString("current_quiz_specialization", value!!).apply()
    }

    fun getCurrentQuiz(): String? {
        // Returns "" when no quiz has been stored.
        return this.prefs.getString("current_quiz","")
    }

    fun setCurrentQuiz(value: String?) {
        this.prefs.edit().putString("current_quiz", value!!).apply()
    }

    fun getSelectedLanguages(): String? {
        return prefs.getString("selected_languages","")
    }

    fun setSelectedLanguages(value: String?) {
        this.prefs.edit().putString("selected_languages", value!!).apply()
    }

    fun getShowTooltips(): Boolean? {
        return this.prefs.getBoolean("show_tooltips", true)
    }

    fun setShowTooltips(value: Boolean?) {
        this.prefs.edit().putBoolean("show_tooltips", value!!).apply()
    }


    fun isAnonymous(): Boolean? {
        return this.prefs.getBoolean("is_anonymous", false)
    }

    fun setAnonymous(value: Boolean?) {
        this.prefs.edit().putBoolean("is_anonymous", value!!).apply()
    }

    fun isHideMyProfileFromRecruiters(): Boolean? {
        return this.prefs.getBoolean("is_hide_my_profile_from_recruiters", false)
    }

    fun setHideMyProfileFromRecruiters(value: Boolean?) {
        this.prefs.edit().putBoolean("is_hide_my_profile_from_recruiters", value!!).apply()
    }

    fun getShowAddTermTip(): Boolean? {
        return this.prefs.getBoolean("show_add_term_tip", true)
    }

    fun setShowAddTermTip(value: Boolean?) {
        this.prefs.edit().putBoolean("show_add_term_tip", value!!).apply()
    }

    fun getUserRegistered(): Boolean? {
        return this.prefs.getBoolean("user_registered", false)
    }

    fun setUserRegistered(value: Boolean?) {
        this.prefs.edit().putBoolean("user_registered", value!!).apply()
    }
    fun getProfileFullName(): String? {
        return prefs.getString("profile_full_name", "")
    }

    fun setProfileFullName(value: String?) {
        this.prefs.edit().putString("profile_full_name", value!!).apply()
    }

    fun getCurrAppVersion(): String? {
        return prefs.getString("curr_app_version", "0")
    }

    fun setCurrAppVersion(value: String?){
        this.prefs.edit().putString("curr_app_version", value!!).apply()
    }

    fun getProfileRank(): String? {
        val rank = prefs.getString("profile_rank", "")
        // The key is read twice, so the "N/A" default here only applies if the key disappears
        // between reads. Example: stored "0", "" or nothing gives "N/A", and stored "12" gives
        // "12".
        return if (!rank.equals("0") && !rank.equals("")) prefs.getString("profile_rank", "N/A") else "N/A"
    }

    fun setProfileRank(value: String?) {
        this.prefs.edit().putString("profile_rank", value!!).apply()
    }

    fun getProfilePercentile(): String? {
        val percentile = prefs.getString("profile_percentile", "")
        // Same rule as the rank: a stored "0", a stored "" or no stored value gives "N/A", and any
        // other stored string is returned unchanged.
        return if (!percentile.equals("0") && !percentile.equals("")) prefs.getString("profile_percentile", "N/A") else "N/A"
    }

    fun setProfilePercentile(value: String?) {
        this.prefs.edit().putString("profile_percentile", value!!).apply()
    }

    fun getProfileMail(): String? {
        return prefs.getString("profile_mail", "")
    }

    fun setProfileMail(value: String?) {
        // Null input throws NullPointerException from `!!` after the safe call, so nothing is
        // written. Other input is stored trimmed, so "  x  " is stored as "x".
        this.prefs.edit().putString("profile_mail", value?.trim()!!).apply()
    }
    fun getProfileMainAchievementCode(): String? {
        return prefs.getString("main_achievement_code", "")
    }
    fun setProfileMainAchievementCode(value: String?) {
        this.prefs.edit().putString("main_achievement_code", value?.trim()!!).apply()
    }

    fun getProfileMainAchievementImgCode(): String? {
        return prefs.getString("main_achievement_img_code", "")
    }
    fun setProfileMainAchievementImgCode(value: String?) {
        this.prefs.edit().putString("main_achievement_img_code", value?.trim()!!).apply()
    }

    fun getProfileAcademicRank(): String? {
        return prefs.getString("academic_rank", "")
    }

    fun setProfileAcademicRank(value: String?) {
        this.prefs.edit().putString("academic_rank", value?.trim()!!).apply()
    }

    fun getProfileAcademicPhone(): String? {
        return prefs.getString("academic_phone", "")
    }

    fun setProfileAcademicPhone(value: String?) {
        this.prefs.edit().putString("academic_phone", value?.trim()!!).apply()
    }

    fun getProfilePreferredContactTime(): String? {
        return prefs.getString("preferred_contact_time", "")
    }

    fun setProfilePreferredContactTime(value: String?) {
        this.prefs.edit().putString("preferred_contact_time", value?.trim()!!).apply()
    }
    fun getProfileAcademicEmail(): String? {
        return prefs.getString("academic_email", "")
    }

    fun setProfileAcademicEmail(value: String?) {
        this.prefs.edit().putString("academic_email", value?.trim()!!).apply()
    }
    fun getProfileOtherInformation(): String? {
        return prefs.getString("other_information", "")
    }

    fun setProfileOtherInformation(value: String?) {
        this.prefs.edit().putString("other_information", value?.trim()!!).apply()
    }

    fun getProfileKeySpecialties(): String? {
        return prefs.getString("key_specialties", "")
    }

    fun setProfileKeySpecialties(value: String?) {
        this.prefs.edit().putString("key_specialties", value?.trim()!!).apply()
    }

    fun getProfileMailVerified(): Boolean?{
        return prefs.getBoolean("profile_mail_verified", false)
    }

    fun setProfileMailVerified(value: Boolean?){
        this.prefs.edit().putBoolean("profile_mail_verified", value!!).apply()
    }

    fun getUserLevel(): Int? {
        return prefs.getInt("user_level", 0)
    }

    fun setUserLevel(value: Int?) {
        this.prefs.edit().putInt("user_level", value!!).apply()
    }
    fun isFirstLevelComplete(): Boolean? {
        return prefs.getBoolean("is_first_level_complete", false)
    }

    fun setFirstLevelComplete(value: Boolean?) {
        this.prefs.edit().putBoolean("is_first_level_complete", value!!).apply()
    }

    fun getUserLevelDescription(): String? {
        return prefs.getString("user_level_description", "")
    }

    fun setUserLevelDescription(value: String?) {
        this.prefs.edit().putString("user_level_description", value!!).apply()
    }

    fun getBadgeCount(): Int? {
        return prefs.getInt("badge_count", 0)
    }

    fun setBadgeCount(value: Int?) {
        this.prefs.edit().putInt("badge_count", value!!).apply()
    }

    fun getProfileCountry(): String? {
        return prefs.getString("profile_country", "")
    }

    fun setProfileCountry(value: String?) {
        this.prefs.edit().putString("profile_country", value!!).apply()
    }

    fun getProfileRegion(): String? {
        return prefs.getString("profile_region", "")
    }

    fun setProfileRegion(value: String?) {
        this.prefs.edit().putString("profile_region", value!!).apply()
    }

    fun getProfileCity(): String? {
        return prefs.getString("profile_city", "")
    }

    fun setProfileCity(value: String?) {
        this.prefs.edit().putString("profile_city", value!!).apply()
    }

    fun getProfileZipCode(): String? {
        return prefs.getString("profile_zip_code", "")
    }

    fun setProfileZipCode(value: String?) {
        this.prefs.edit().putString("profile_zip_code", value!!).apply()
    }

    fun getProfileIsUsa(): Boolean?{
        return prefs.getBoolean("profile_is_usa", false)
    }

    fun setProfileIsUsa(value: Boolean?){
        this.prefs.edit().putBoolean("profile_is_usa", value!!).apply()
    }
    fun getProfileUniversityOrMedicalSchool(): String? {
        return prefs.getString("profile_university_or_medical_school", "")
    }

    fun setProfileUniversityOrMedicalSchool(value: String?) {
        this.prefs.edit().putString("profile_university_or_medical_school", value!!).apply()
    }

    fun getProfileCountryOfUnivesity(): String? {
        return prefs.getString("country_of_university", "")
    }

    fun setProfileCountryOfUnivesity(value: String?) {
        this.prefs.edit().putString("country_of_university", value!!).apply()
    }

    fun getProfileSpeciality(): String? {
        return prefs.getString("profile_speciality", "")
    }

    fun setProfileSpeciality(value: String?) {
        this.prefs.edit().putString("profile_speciality", value!!).apply()
    }

    fun getProfileLanguages(): String? {
        // A stored "[]" counts as no languages and gives "". A missing key gives "", and any other
        // stored value is returned as is.
        return if(prefs.getString("profile_languages", "")=="[]"){"" }else{prefs.getString("profile_languages", "")}
    }

    fun setProfileLanguages(value: String?) {
        this.prefs.edit().putString("profile_languages", value!!).apply()
    }

}
